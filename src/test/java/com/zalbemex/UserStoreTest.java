/*
 * Checks that a user built by Gson from the web service's JSON survives a Sugar ORM save and a
 * findById read with its fields unchanged. Age arrives as a JSON number and is read back as an
 * int, while uid, points and cash arrive as strings and stay strings.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.zalbemex.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed-in user as the web service sends it, stored through Sugar ORM and read back. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

    @Test
    public void savedUserIsFoundById() {
        // tokenId is parsed but never asserted, so only the fields checked below are covered by
        // this test.
        User user = new Gson().fromJson("{\"uid\":\"1001\",\"name\":\"Asha\",\"mobile\":\"9876543210\","
                + "\"age\":24,\"sex\":\"1\",\"rewardPoint\":\"50\",\"zalbemexCash\":\"40.75\","
                + "\"shareableReferralCode\":\"ASHA1001\",\"tokenId\":3}", User.class);
        user.save();
        // save must set the row id, because the read that follows looks the user up by that id.
        assertNotNull(user.getId());

        User found = User.findById(User.class, user.getId());
        assertNotNull(found);
        assertEquals("1001", found.getUid());
        assertEquals("Asha", found.getName());
        assertEquals("9876543210", found.getMobile());
        assertEquals(24, found.getAge());
        assertEquals("50", found.getRewardPoint());
        assertEquals("40.75", found.getZalbemexCash());
        assertEquals("ASHA1001", found.getShareableReferralCode());
    }
}
