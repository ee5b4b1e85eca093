package com.norlavex.socialization.facebook;

/** A friend of the signed-in user (Graph /{uid}/friends). */
public class FacebookUserFriend extends FacebookUser {
}
