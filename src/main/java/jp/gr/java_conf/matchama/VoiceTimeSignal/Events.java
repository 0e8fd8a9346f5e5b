/*
 * Holds the package-name prefix that is prepended to broadcast actions and event keys elsewhere in
 * the app.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

public class Events {
	static final String EVENT_HEADER = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
}
