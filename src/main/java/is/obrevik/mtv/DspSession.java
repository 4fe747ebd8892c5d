/*
 * Holds whether a DSP session is requested, its random id and the current track. It lets one
 * failed track be skipped until the track changes or a new session starts; shouldProcess combines
 * the request flag with that mark.
 */
package is.obrevik.mtv;

import java.util.UUID;

// Tracks a requested DSP session and the current track, skipping a track that failed.
public final class DspSession {
	private volatile boolean requested;
	private String id = "";
	private String track = "";
	private String failedTrack = null;

	public void start() {
		// Repeated start calls while a session is requested keep the same id.
		if (!requested) { id = UUID.randomUUID().toString(); failedTrack = null; requested = true; }
	}
	public void stop() { requested = false; }
	public boolean requested() { return requested; }
	public String id() { return id; }
	public boolean track(String value) {
		if (value == null || value.length() == 0) return false;
		// Example: the track is "a" and "a" has failed; track("b") returns true and clears the
		// mark, then track("b") again returns false.
		boolean changed = !track.equals(value);
		track = value;
		if (changed) failedTrack = null;
		return changed;
	}
	public void failCurrent() { failedTrack = track; }
	/**
	 * With no failure mark set, equals(null) is false, so processing depends only on requested.
	 */
	public boolean shouldProcess() { return requested && !track.equals(failedTrack); }
}
