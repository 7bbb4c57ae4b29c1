/*
 * Two-state flag saying whether a meeting may be shown in full or is private, with its details
 * possibly withheld.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum MeetingVisibility {

	@DocComment("meeting is assumed to be visible since it was not explicitly marked Private")
	VISIBLE,

	@DocComment("meeting is known to be private; details may be omitted.")
	PRIVATE

}
