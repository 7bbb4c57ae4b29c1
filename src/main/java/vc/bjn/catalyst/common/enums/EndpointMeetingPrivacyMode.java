/*
 * Privacy modes for meetings shown on endpoints, each naming the AbstractEntityListFilter subclass
 * over Meeting that applies it. Callers get the class through getFilterClass and must create the
 * filter themselves.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.entity.filter.AbstractEntityListFilter;
import vc.bjn.catalyst.data.entity.filter.EndpointPrivateMeetingModeFilter;
import vc.bjn.catalyst.data.entity.filter.EndpointRedactedMeetingModeFilter;
import vc.bjn.doc.annotations.DocComment;

public enum EndpointMeetingPrivacyMode {

	@DocComment("Meeting details except for start and end time, and organizer will be removed")
	PRIVATE(EndpointPrivateMeetingModeFilter.class),

	@DocComment("Meeting subject and description will be removed, but other fields, "
			+ "including ID and passcode (if available), will be retained")
	REDACTED(EndpointRedactedMeetingModeFilter.class)

	;

	/**
	 * Holds a class rather than an instance, so no filter state is shared through the enum
	 * constant.
	 */
	private Class<? extends AbstractEntityListFilter<Meeting>> filterClass;

	private EndpointMeetingPrivacyMode(Class<? extends AbstractEntityListFilter<Meeting>> filterClass) {
		this.filterClass = filterClass;
	}

	public Class<? extends AbstractEntityListFilter<Meeting>> getFilterClass() {
		return filterClass;
	}

}
