package com.daldavo.barcodereader;

/**
 * Collects patternSize alternating element widths along a scan. Runs no longer than tolerance are
 * treated as noise and folded into the neighbouring element.
 */
class PatternCandidate {
	int currentWidth;
	public int[] elementWidths;

	IntPoint lastPoint;

	int index;
	public boolean processingWhite;
	int tolerance;
	int patternSize;
	public IntPoint [] points;

	final PatternFinder finder;

	public float error;

	/**
	 * Closes the last element at the given point
	 * @return true if the complete pattern was found
	 */
	public boolean terminate(IntPoint val) {

		if (index == patternSize - 1){
			elementWidths[index++] = currentWidth;
			points[index] = new IntPoint(val);
		}

		return currentWidth > tolerance && index == patternSize;
	}

	/**
	 * Register element color and update it's width, or element list if width of element of different color exceeds tolerance
	 * @param white
	 * @return true if found continuous pattern
	 */
	public boolean isCandidate(IntPoint val, boolean white){

		if (white ^ processingWhite)
			currentWidth++;
		else {

			if (index == -1){
				index = 0;
				currentWidth = 1;
				points[index] = new IntPoint(val);
			}
			else if (currentWidth > tolerance){

				if (index >= patternSize){
					lastPoint = new IntPoint(val);
					return true;
				}

				elementWidths[index++] = currentWidth;
				points[index] = new IntPoint(val);
				currentWidth = 1;
			}
			else {
				
				if (index  > 0) {
					// A too-short run merges with the previous element; the +1 counts the current
					// point.
					currentWidth = elementWidths[index - 1]  + currentWidth + 1;
					index--;
				}
				else {
					index = -1;
				}
			}

			processingWhite =! processingWhite;
		}

		return false;
	}

	/**
	 * Removes the first two elements and continues with the current element
	 */
	public void skipCandidate(){

		for (int i = 0; i < patternSize - 2; i++){
			elementWidths[i] = elementWidths[i + 2];
			points[i] = new IntPoint(points[i + 2]);
		}

		// After the shift the current run becomes the second-to-last element, and the last one is
		// reopened from lastPoint.
		elementWidths[patternSize - 2] = currentWidth;
		points[patternSize - 2] = new IntPoint(points[patternSize]);
		points[patternSize - 1] = new IntPoint(lastPoint);
		index = patternSize - 1;
		currentWidth = 1;

		processingWhite = !processingWhite;
	}

	public PatternCandidate(PatternFinder finder, int range, int size, final IntPoint start, boolean searchWhite){
		this.finder = finder;
		tolerance = range;
		patternSize = size;
		elementWidths = new int[patternSize];
		points = new IntPoint[patternSize + 1];
		processingWhite = !searchWhite;
		currentWidth = 0;
		index = 0;
		lastPoint = new IntPoint(start);
		points[0] = new IntPoint(start);
	}

}
