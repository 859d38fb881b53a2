/*
 * A plain stand-in for the Facebook Android SDK's Sharer: only its Result, with the members the
 * SDK calls.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
