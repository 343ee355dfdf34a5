/*
 * Serializable callback reporting an operation's success flag and a result object.
 */
package com.zalbemex;

import java.io.Serializable;

public interface Callback extends Serializable {

    void complete(boolean success, Object object);

}
