package com.norlavex.socialization.facebook;

/** A recipient of a game request. */
public class FacebookInvitedFriend extends FacebookUser {
}
