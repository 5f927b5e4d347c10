/*
 * Walks a LineIterator across a BitMatrix and reports each stretch of alternating runs whose
 * widths fit one of a set of width templates. Each PatternCandidate tracks the runs with its own
 * tolerance for short runs; unless a start offset is given, candidate i uses tolerance i.
 * findCandidate feeds every scanned point to the candidates, and matchTemplate scores each
 * completed run set by comparing adjacent-pair sums after scaling to the template module total.
 * newSearch must come before nextPattern. getFirst, getLast and getError are valid only after
 * nextPattern returned a template index.
 */
package com.daldavo.barcodereader;

import java.util.HashMap;

class PatternFinder {

	BitMatrix matrix;

	LineIterator scan;
	BitArray row;
	int currentRow;

	PatternCandidate[] candidates;
    int [] [] templates;
    /**
     * Per template, the sum of each adjacent element pair; a template of n elements gives n-1
     * sums.
     */
    int[] [] scaledTemplates;

	/**
	 * Candidate that produced the last returned pattern, or -1; nextPattern resumes with the
	 * candidates after it at the same scan point.
	 */
	int candidateIndex;
	int candidateCount;

	boolean searchWhite;
	boolean searchInside;

	int elementCount;
	int pairCount;
	/**
	 * Sum of the elements of the last template, set in initialize; matchTemplate scales every
	 * candidate's widths to this total.
	 */
	int moduleSum;

	int startOffset;

	/**
	 * Passed on unchanged by newFinder, so derived finders share it.
	 */
	public HashMap hash;

	int findCandidate(IntPoint val, boolean white, int startCand){

		for (int j = startCand; j < candidateCount; j++){
			if (candidates[j].isCandidate(val, white)){
				int templ = -1;

				if (hash.containsKey(candidates[j].elementWidths))
					templ = (Integer)hash.get(candidates[j].elementWidths);
				else {
                    templ = matchTemplate(j);
                    hash.put(candidates[j].elementWidths.clone(), templ);

                }

				if (templ != -1){
					candidateIndex = j;
					return templ;
				}
				else {
					// A full run set that fits no template drops its first two runs and keeps
					// tracking, so the next try starts one color pair later.
					candidates[j].skipCandidate();
				}
			}
		}

		return -1;
	}

	int findEndCandidate(int startCand, IntPoint val){
		for (int j = startCand + 1; j < candidateCount; j++){
			// Once the scan is done, terminate closes each candidate's open run, so a pattern
			// ending at the last point can still be found; only candidates after startCand are
			// tried.
			if (candidates[j].terminate(val)){
				int templ = -1;

				if (hash.containsKey(candidates[j].elementWidths)){
					templ = (Integer)hash.get(candidates[j].elementWidths);
				}
				else {
					templ = matchTemplate(j);
					hash.put(candidates[j].elementWidths.clone(), templ);
				}

				if (templ != -1){
					candidateIndex = j;
					return templ;
				}
			}
		}

		return -1;
	}

	public void setBWThreshold(ImageScanner sc){
		float white = 0.0f;
		float black = 1.0f;
		IntPoint pt = new IntPoint(getFirst());

		// Samples only the row of the first point, from its X up to but not including the last
		// point's X.
		for (int i = getFirst().X; i < getLast().X; i++){
			pt.X = i;
			float gray = sc.getGray(pt);
			if (sc.isBlack(pt) && gray < black)
				black = gray;

			if (!sc.isBlack(pt) && gray > white)
				white = gray;
		}

		// Midpoint of the darkest black and the brightest non-black sample: 0.2 and 0.8 give 0.5.
		// With no non-black sample, white stays 0.
		sc.bwThreshold = (white + black) / 2;
	}
	
	/**
	 * Example: a single template 1,1,3,1,1 has pair sums 2,4,4,2 and module total 7. Widths
	 * 2,2,6,2,2 total 14, the first pair 4 scales to 4*7/14 = 2, every delta is 0, and template 0
	 * is returned with error 0.
	 */
	int matchTemplate(int index){
		int [] widths = candidates[index].elementWidths;

		int totalLength = 0;
		for (int i = 0; i < elementCount; i++)
			totalLength += widths[i];

		int bestIndex = -1;
		float bestError = Float.MAX_VALUE;
		candidates[index].error = -1;

		for (int i = 0; i < scaledTemplates.length; i++){

			int [] scaledTemplate = scaledTemplates[i];
			boolean canFit = true;
			float error = 0;
			for (int j = 0; j < pairCount && canFit; j++){

				int length = widths[j] + widths[j + 1];

				float afterScale = (float) length * moduleSum / totalLength;

				float delta = afterScale - scaledTemplate[j];
				
				error += delta*delta;
				
                // A single pair more than one module off rejects the template, whatever the summed
                // error.
                if (delta > 1 || delta < -1)
                    canFit = false;
			}
			

			// The strict comparison keeps the earlier template when errors are equal.
			if (canFit && error < bestError){
				bestIndex = i;
				bestError = error;
				candidates[index].error = error;
			}
		}

		return bestIndex;
	}

	public PatternFinder newFinder(){
		return new PatternFinder(matrix, templates, searchWhite, candidateCount, hash);
	}

	public PatternFinder(BitMatrix matrix, int[][] templates, boolean searchWhite, int candidateCount, HashMap hash){
		initialize(matrix, templates, searchWhite, candidateCount, hash);
	}

	public PatternFinder(BitMatrix matrix, int[] template, boolean searchWhite, int candidateCount, HashMap hash){
		initialize(matrix, new int[][] { template }, searchWhite, candidateCount, hash);
	}


	private void initialize(BitMatrix matrix, int[][] templates, boolean searchWhite, int candidateCount, HashMap hash){

		this.matrix = matrix;
		this.templates = templates;
		this.searchWhite = searchWhite;
		this.candidateCount = candidateCount;
		this.hash = hash;

		// Both counts come from the first template, and every template is read with them.
		this.elementCount = templates[0].length;
        this.pairCount = templates[0].length - 1;


		// each template is stored as sums of adjacent element pairs
		scaledTemplates = new int[templates.length][];
		for (int m = 0; m < templates.length; m++){

			int[] source = templates[m];
			int[] target = scaledTemplates[m] = new int[this.pairCount];

			moduleSum = 0;
			for (int j = 0; j < this.pairCount; j++) {
				target[j] = source[j] + source[j + 1];
				moduleSum += source[j];
			}

			moduleSum += source[this.pairCount];
		}

		candidates = new PatternCandidate[candidateCount];
	}

	public PatternFinder(BitMatrix matrix, int[] template, boolean searchWhite, int candidateCount){
		initialize(matrix, new int[][] { template }, searchWhite, candidateCount, new HashMap(1000));
	}
	

	public PatternFinder(BitMatrix  matrix, int[][] templates, boolean searchWhite, int candidateCount) {
		initialize(matrix, templates, searchWhite, candidateCount, new HashMap(1000));
	}

	public void newSearch(LineIterator lit) {
		newSearch(lit, true, -1);

	}

	public void newSearch(LineIterator lit, boolean searchInside, int startOff) {
		scan = lit;
		this.searchInside = searchInside;
		startOffset = startOff;

		// Advance until the iterator enters the matrix or ends.
		while (!scan.end()){
			if (matrix.in(lit.current().X, lit.current().Y))
				break;
			lit.next();
		}

		boolean rowFinished = false;
		currentRow = -1;
		while (!isDone() && !rowFinished) {
			if (lit.current().Y != currentRow)
				row = matrix.getRow(currentRow = lit.current().Y);

			// Skip points whose bit differs from searchWhite, so the candidates start on the first
			// point of the searched color.
			if ((row.get(lit.current().X)) ^ searchWhite) {
				lit.next();
				continue;
			}

			rowFinished = true;
		}

		// A positive start offset creates only candidate 0, with the offset as its tolerance.
		if (startOff > 0)
			candidates[0] = new PatternCandidate(this, startOff, elementCount, lit.current(), searchWhite);
		else 
			for (int i = 0; i < candidateCount; i++)
				candidates[i] = new PatternCandidate(this, i, elementCount, lit.current(), searchWhite);

		candidateIndex = -1;
	}

	boolean isDone(){
		// With searchInside, the scan also ends when the iterator ends; otherwise it ends only on
		// leaving the matrix.
		if (searchInside){
			if (scan.end() || !matrix.in(scan.current().X, scan.current().Y))
				return true;
		}
		else {
			if (!matrix.in(scan.current().X, scan.current().Y))	
				return true;
		}

		return false;
	}

	public int nextPattern(){

		// Drops the first two runs of the pattern returned last, so that candidate continues from
		// there.
		if (candidateIndex != -1)
			candidates[candidateIndex].skipCandidate();

		while (!isDone()){

			if (scan.current().Y != currentRow){
				currentRow = scan.current().Y;
				row = matrix.getRow(currentRow);
			}

			// Starting after candidateIndex lets the candidates behind the last match also see
			// this point before the scan moves on.
			int templ = findCandidate(scan.current(), row.get(scan.current().X), candidateIndex + 1);
			if (templ != -1)
				return templ;

			scan.next();
			
			candidateIndex = -1;
		}
				
		// candidateIndex is -1 here unless a match was returned at this point, so the end check
		// normally covers all candidates.
		int templ = findEndCandidate(candidateIndex, scan.current());
		if (templ != -1)
			return templ;

		return -1;
	}

	public float getError(){
		return candidates[candidateIndex].error;
	}

	
	/**
	 * Needs candidateIndex set by a successful nextPattern; at -1 the array index fails.
	 */
	public IntPoint getFirst() {
		return candidates[candidateIndex].points[0];
	}


	public IntPoint getLast() {
		return candidates[candidateIndex].points[elementCount];
	}
}
