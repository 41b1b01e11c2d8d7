// Stand-in for the installer host's API: the progress setters that the custom code calls.
package com.zerog.ia.api.pub;

public interface ProgressAccess {
	void setProgressDescription(String description);

	void setProgressPercentage(float percentage);

	void setProgressStatusText(String statusText);

	void setProgressTitle(String title);
}
