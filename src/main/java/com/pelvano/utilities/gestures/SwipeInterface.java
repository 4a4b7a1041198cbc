/*
 * Callback contract for horizontal swipes, one method per direction.
 */
package com.pelvano.utilities.gestures;

public interface SwipeInterface {

	public void swipeFromRightToLeft();
	public void swipeFromLeftToRight();
}
