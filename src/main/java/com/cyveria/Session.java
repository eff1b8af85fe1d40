package com.cyveria;

/**
 * The user details the app hands to the SDK; RegisterRequest and UserInfoRequest send them.
 */
public class Session {
    public String userName, email, userIdInStore, referrerCode, pushDeviceToken, profileImage;
    public String phone, city, state, country;
    public boolean isExistingUser;
}
