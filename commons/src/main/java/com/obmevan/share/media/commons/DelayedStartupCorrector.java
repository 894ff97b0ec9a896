package com.obmevan.share.media.commons;

/**
 * Timestamps of media whose first item comes some time after the session started.
 */
public interface DelayedStartupCorrector {

	/**
	 * Moves timestamps so that the first one after it is made or invalidated is 0, and the later ones count from it.
	 */
	class FstToZero {
		private Long _firstNs;

		public synchronized long timestampNs(final long $ns) {
			// The first stamp after creation or invalidate becomes 0. A stamp before it comes out
			// negative.
			if(_firstNs == null) _firstNs = $ns;
			return $ns - _firstNs;
		}

		public synchronized void invalidate() {
			_firstNs = null;
		}
	}
}
