/*
 * Deployment clusters, each fixing five host names used to reach it: the H.323 and SIP dial-in
 * hosts, the API host, the a2m API host and the web meeting client host, all read back through
 * plain getters.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum Cluster {
	@DocComment("<code>video.example</code> or <code>sip.video.example</code>")
	PROD("video.example",
			"sip.video.example",
			"api.meet.example",
            "a2m.meet.example",
			"meet.example"),

	/**
	 * STAGE, like QA, uses one host for both H.323 and SIP, while PROD has a separate host for
	 * each.
	 */
	@DocComment("<code>a.video.example</code>")
	STAGE("a.video.example",
			"a.video.example",
			"api.a.meet.example",
            "a2m.a.meet.example",
			"a.meet.example"),

	@DocComment("the Acme QA cluster")
	QA("bl1.q1.meetdev.example",
			"bl1.q1.meetdev.example",
			"api.qa.meetdev.example",
            "a2m.qa.meetdev.example",
			"qa.meet.example"),

	;

	private final String h323Address;
	private final String sipAddress;
	private final String apiAddress;
    private final String a2mApiAddress;
	private final String webMeetingClientAddress;

	/**
	 * All five parameters are Strings, so the argument order must match the field order, and a
	 * swap would still compile.
	 */
	Cluster(String h323Address, String sipAddress, String apiAddress, String a2mApiAddress, String webMeetingClientAddress) {
		this.h323Address = h323Address;
		this.sipAddress = sipAddress;
		this.apiAddress = apiAddress;
        this.a2mApiAddress = a2mApiAddress;
		this.webMeetingClientAddress = webMeetingClientAddress;
	}

	public String getH323Address() {
		return h323Address;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public String getApiAddress() {
		return apiAddress;
	}

    public String getA2mApiAddress() {
        return a2mApiAddress;
    }

	public String getWebMeetingClientAddress() {
		return webMeetingClientAddress;
	}
}
