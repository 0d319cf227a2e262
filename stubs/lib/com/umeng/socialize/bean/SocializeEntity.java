// Stand-in for the Umeng Social SDK 4.x (sign-in service): the entity passed to client listeners.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
