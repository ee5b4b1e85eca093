// Stand-in for the Twitter wrapper's OnTwitterPostListener (no public artifact): a post's answer.
package com.twitter;

public interface OnTwitterPostListener {
    void onPost(int resultCode, String resultMessage);
}
