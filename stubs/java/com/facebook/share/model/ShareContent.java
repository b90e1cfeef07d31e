package com.facebook.share.model;

/**
 * Plain stand-in of the Facebook share service's content: what a share dialog offers to post.
 */
public abstract class ShareContent {
}
