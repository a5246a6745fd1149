// Stand-in for the Facebook SDK's Profile: no real sign-in happens here.
package com.facebook;

/**
 * A Facebook user's profile. It carries nothing here.
 */
public class Profile {
}
