package com.zalbemex.models;

/**
 * A promotional number that earns no points, stored through SugarRecord by way of PersistedModel.
 * Gson fills it from one blockedNumbers element; mobile is kept exactly as the server sends it and
 * is matched against the caller's number without its "+".
 */
public class Block extends PersistedModel<Block> {

	private String mobile;

}
