/*
 * Stand-in for ShareSDK's Yixin support (cn.sharesdk.yixin.utils.YXMessage): a message received from
 * Yixin; here only its text (the incoming intent's EXTRA_TEXT).
 */
package cn.sharesdk.yixin.utils;

public class YXMessage {

	public String text;
}
