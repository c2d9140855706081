package com.welnovel.canua.model2;

import java.io.Serializable;

/** The "twitter" part of the server profile; the app reads none of it. */
public class TwitterProfile implements Serializable {
}
