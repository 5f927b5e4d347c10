/*
 * Answers pixel queries on a binary BitMatrix and traces runs, edges and boundaries through it.
 * Set bits read as black with gray 0; clear bits and points outside the matrix read as white with
 * gray 1. getSample blends four pixels into a sub-pixel gray value. The threshold tests
 * (isBlackSample, moduleIsBlack and, through them, findModuleCenter) compare getSample against
 * bwThreshold, so one of the setBWThreshold overloads must run first. The line followers move
 * pixel by pixel along a boundary, using findRunEnd on each row or column and stopping when the
 * run end strays too far from a running prediction; results come back through Ref out-parameters.
 */
package com.daldavo.barcodereader;

import java.awt.Point;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Keeps only a reference to the matrix; every pixel test reads through it at call time.
 */
class ImageScanner {
	/**
	 * Axis steps in matrix coordinates, where the row index y grows downward; UP and LEFT are both
	 * -1 and DOWN and RIGHT both 1, so each pair serves as a step for either axis.
	 */
	public static final int UP = -1;
	public static final int DOWN = 1;
	public static final int LEFT = -1;
	public static final int RIGHT = 1;

	/**
	 * Diagonal unit steps, named by horizontal then vertical direction; DIRS lists all four.
	 */
	public static final IntPoint LU = new IntPoint(-1, -1);
	public static final IntPoint LD = new IntPoint(-1, 1);
	public static final IntPoint RU = new IntPoint(1, -1);
	public static final IntPoint RD = new IntPoint(1, 1);
	public static final IntPoint[] DIRS = new IntPoint[] { LU, LD, RU, RD };

	/**
	 * Multiplies the half xstep that regression adds to the fitted offset.
	 */
	final static int UNIT_STEP = 1;
	
	/**
	 * Line followers stop once the found run end is 6 or more pixels from the predicted one, so
	 * deviations up to 5 are tolerated.
	 */
	final static int MAX_ERROR = 6;
	/**
	 * Bounds findRunEnd. From a pixel of the run it accepts an end at most 2 further steps away.
	 * From a pixel of the other color it looks back at most 3 pixels.
	 */
	final static int MAX_GAP = 4;
	/**
	 * An edge found by findModuleCenter counts only if it lies closer than 0.85 module sizes to
	 * the current center, for example 8.5 pixels for a 10-pixel module.
	 */
	final static float MODULE_TOLERANCE = 0.85f;

	// distance of the straight sample offsets from the module center
	static final float STRAIGHT_OFFSET = 0.6666667f;
	// per-axis distance of the diagonal sample offsets from the module center
	static final float DIAGONAL_OFFSET = (float) Math.sqrt(2.0) / 3.0f;

	// sample positions around a module center, scaled by a third of the module width
	static FloatPoint[] SAMPLE_OFFSETS = new FloatPoint[] {
			new FloatPoint(0.0f, 0.0f),
			new FloatPoint(STRAIGHT_OFFSET, 0.0f),
			new FloatPoint(-STRAIGHT_OFFSET, 0.0f),
			new FloatPoint(0.0f, STRAIGHT_OFFSET),
			new FloatPoint(0.0f, -STRAIGHT_OFFSET),
			new FloatPoint(DIAGONAL_OFFSET, DIAGONAL_OFFSET),
			new FloatPoint(-DIAGONAL_OFFSET, DIAGONAL_OFFSET),
			new FloatPoint(DIAGONAL_OFFSET, -DIAGONAL_OFFSET),
			new FloatPoint(-DIAGONAL_OFFSET, -DIAGONAL_OFFSET) };

	/**
	 * Wrapped binary image; a set bit is black.
	 */
	BitMatrix matrix;

	/**
	 * Compared against getSample values, which run from 0 for black to 1 for white; samples
	 * strictly below it count as black.
	 */
	public float bwThreshold;
	
	public ImageScanner(BitMatrix inMatrix) {
		matrix = inMatrix;
	}

	public int getWidth() {
		return matrix.getWidth();
	}
	public int getHeight() {
		return matrix.getHeight();
	}
	public boolean isBlackSample(FloatPoint loc) {
		return (getSample(loc) < bwThreshold);
	}	
	/**
	 * True for white pixels and for points outside the image, the opposite sense of isBlack.
	 */
	public boolean getSampleSimple(IntPoint p) {
		return (getGray(p) != 0);
	}
	public boolean inY(int y) {return 0 <= y && y < matrix.getHeight();	} 
	/**
	 * The border variants also accept one pixel beyond each side: -1 through the width or height
	 * inclusive.
	 */
	public boolean inBorderY(int y) {	return -1 <= y && y <= matrix.getHeight();	}
	public boolean inX(int x)  { return 0 <= x && x < matrix.getWidth();	}
	public boolean inBorderX(int x) { return -1 <= x && x <= matrix.getWidth();	}
	public boolean inX(float x) {return 0 <= x && x < matrix.getWidth();	 }
	public boolean inY(float y) {return 0 <= y && y < matrix.getHeight();	}
	public boolean inBorder(IntPoint p) {return inBorderX(p.X) && inBorderY(p.Y);}
	public boolean in(IntPoint p) {return inX(p.X) && inY(p.Y);}
	public boolean in(FloatPoint p) {return inX(p.X) && inY(p.Y);}
	public boolean isBlack(IntPoint p) {return isBlack(p.X, p.Y);}	
	/**
	 * Points outside the matrix read as white, so scans may run off the image without bounds
	 * checks of their own.
	 */
	public boolean isBlack(int x, int y) {
		return (inY(y) && inX(x)) ? matrix.getRow(y).get(x) : false;
	}
	/**
	 * Gray level 0 for black and 1 for white; getSample and the threshold logic build on this
	 * scale.
	 */
	public float getGray(IntPoint p) {
		return isBlack(p) ? 0 : 1;
	}
	public boolean getGrayIsBlack(IntPoint p) {
		return isBlack(p);
	}
	
	public BitArray getRow(int y) {
		return matrix.getRow(y);
	}
	public BitArray getColumn(int x) {
		return matrix.getColumn(x);
	}

	public void setBWThreshold(float threshold) {
		bwThreshold = threshold;
	}

	// threshold halfway between the darkest and the brightest pixel on the line
	public void setBWThreshold(IntPoint start, IntPoint end) {
		LineIterator iter = new LineIterator(start, end);
		float max = 0;
		float min = 1;
		while (!iter.end()) {
			float gray = getGray(iter.current());
			if (gray < min) min = gray;
			if (gray > max) max = gray;
			iter.next();
		}
		bwThreshold = (max + min) / 2;
	}
	
	/**
	 * Refines a segment lying along an edge. For each line pixel of the requested color, it
	 * measures how many same-colored pixels continue from it in the xstep direction of its column
	 * (vertical) or row. It fits those lengths linearly against their order and shifts both
	 * endpoints by the fitted offset when the slope is small. Endpoints are read and written
	 * through top and bottom.
	 */
	public void regression(Ref<FloatPoint> top, Ref<FloatPoint> bottom, boolean black, boolean vertical, int xstep)
	{
		int BLACK = black ? 1 : 0;
		float dX = xstep;
		
		boolean swapped = false;

		FloatPoint start = new FloatPoint(top.value), 
						end   = new FloatPoint(bottom.value);
		// order the endpoints along the scan axis
		if ((vertical && bottom.value.X < top.value.X) ||  (!vertical && bottom.value.Y < top.value.Y)) {
			// Remembered so each refined point goes back to the Ref it came from; vertical
			// segments are ordered by X, horizontal ones by Y.
			swapped = true;
			start = new FloatPoint(bottom.value);
			end = new FloatPoint(top.value); 
		}
		IntPoint iStart = FloatPoint.toIntPoint(start), 
				 iEnd = FloatPoint.toIntPoint(end);

		int index = 0;
		// transitions gets one slot per step along the longer axis: the larger of the X and Y
		// distances, plus one.
		int vectorLength = (iEnd.X > iStart.X ? iEnd.X - iStart.X : iStart.X - iEnd.X);
		int secondSide = (iEnd.Y > iStart.Y ? iEnd.Y - iStart.Y : iStart.Y - iEnd.Y);
		if (secondSide > vectorLength) vectorLength = secondSide;
		
		int[] transitions = new int[vectorLength + 1]; 
		
		LineIterator iter = new LineIterator(iStart, iEnd);
		BitArray array;
		while (!iter.end()) {	
			if (vertical) {					
				// Vertical mode reads the column through the point and indexes it by Y; horizontal
				// mode reads the row and indexes it by X. Outside the image the array is null and
				// the point is skipped.
				array = inX(iter.current().X) ? matrix.getColumn(iter.current().X) : null;
			}
			else {
				array = inY(iter.current().Y) ? matrix.getRow(iter.current().Y) : null;
			}
			int index2 = vertical ? iter.current().Y : iter.current().X;
			int width = array == null ? 0 : array.size();
			if (array != null && index2 >= 0 && index2 < width && (array.get(index2) ? 1 : 0) == BLACK) {
				// length of the run continuing past the line
				int begIndX = index2 + xstep,
					endIndX = begIndX;
				while (endIndX >= 0 && endIndX < array.size()) {
					int val = array.get(endIndX) ? 1 : 0;
					if (val != BLACK) break;
					endIndX += xstep;
				}
				// The distance is signed and counts the matching pixels after the line pixel. With
				// xstep 1, the pixel at 10, pixels 11 and 12 matching and 13 not, it is 2. Only
				// values below 5 are stored, and index counts just the stored ones.
				if (endIndX - begIndX < 5) {
					transitions[index++] = endIndX - begIndX;
				}
			}
			iter.next();
		}

		// least squares fit of the run lengths along the line
		int sumX = 0,
			sumY = 0,		
			sumXY = 0,		
			sum2X = 0;		 

		for (int i = 0; i < index; i++) {
			sumX += i;
			sumY += transitions[i];
			sumXY += i * transitions[i];
			sum2X += i * i;
		}

		// With no stored run, index is 0 and these float divisions give NaN.
		float avgX = (float)sumX / index;
		float moduleSize = (float)sumY / index;
		
		// A is the least-squares slope and moduleSize the mean length. For lengths 2,2,3,3: mean
		// 2.5, avgX 1.5, A = (4.25 - 3.75) / (3.5 - 2.25) = 0.4, and with xstep 1, B = 2.5 - 0.6 +
		// 0.5 = 2.4.
		float A = ((float)sumXY/index - avgX * moduleSize) / 
				  ((float)sum2X/index - avgX * avgX);
		float B = moduleSize - A * avgX + (dX / 2 * UNIT_STEP);
			
		// Only a slope that Floats.around accepts as 0 within 0.5 moves the points. The start
		// shifts by B and the end by B + A * index, 2.4 + 0.4 * 4 = 4.0 in the example above.
		if (Floats.around(A, 0, 0.5f)) {
			if (vertical) {
				// Vertical mode measured runs along Y, so Y is shifted; horizontal mode shifts X.
				start.Y += B;	
				end.Y += B + A * index;
			}
			else {
				start.X += B;
				end.X += B + A * index;
			}
			
			if (swapped)	{ top.value = end; bottom.value = start; }
			else { top.value = start; bottom.value = end; }
		}
		
	}

	/**
	 * Walks the line from inPoint to outPoint and returns the fraction of points of color b, with
	 * points outside the image counted as white. It also measures pairs: a run of the first
	 * point's color plus the following run of the other color. outLength receives the most common
	 * pair length (-1 if none), and outWidth the share of pairs within about 10% of it (0 if
	 * none).
	 */
	public float getPercentOn(boolean b, IntPoint inPoint, IntPoint outPoint, Ref<Integer> outLength, Ref<Float> outWidth)
	{					
		int BLACK = b ? 1 : 0;

		int black = 0,
			countRun = 0,
			countLocalRun = 0,
			count = 0;
		
		boolean prevRes = false,
				first = false,
				curRes = false;
		// run length -> number of runs of that length
		TreeMap<Integer, Integer> runCounts = new TreeMap<Integer, Integer>(); 
		
		LineIterator iter = new LineIterator(inPoint, outPoint);

		if (!iter.end()) {
			// first fixes which color opens a pair; each return to it closes the pair counted in
			// countLocalRun. For B B W W B, the fifth point closes a pair of length 4.
			first = isBlack(iter.current().X, iter.current().Y);
			curRes = prevRes = first;
			while (!iter.end()) {				
				curRes = isBlack(iter.current().X, iter.current().Y);
				if (curRes != prevRes) {
					if (curRes == first)
					{ 
						if (runCounts.containsKey(countLocalRun))
						{ 
							runCounts.put(countLocalRun, runCounts.get(countLocalRun) + 1); 
						}
						else
						{
							runCounts.put(countLocalRun, 1);
						}
					
						countRun++;
						countLocalRun = 0;
					}
					prevRes = curRes;
				}

				if (
					(!curRes && BLACK == 0) ||
					(curRes && BLACK != 0)
					) {
						black++;
				}

				countLocalRun++;

				iter.next();
				count++;
			}
		}

		// A trailing pair that ends on the other color is recorded too; one that ends on the first
		// color is dropped.
		if (countLocalRun > 0 && curRes != first) {

			if (runCounts.containsKey(countLocalRun))
			{ 
				runCounts.put(countLocalRun, runCounts.get(countLocalRun) + 1); 
			}
			else
			{
				runCounts.put(countLocalRun, 1);
			}
		
			countRun++;
		}

		
		int maxRun = -1;
		ArrayList<Integer> list = new ArrayList<Integer>();

		// collect the most frequent run lengths
		for (int runLength: runCounts.keySet())
		{
			// Keys come in ascending order, so list holds the tied most frequent lengths in
			// ascending order.
			if (maxRun == -1 || runCounts.get(runLength) > runCounts.get(maxRun))
			{
				maxRun = runLength;
				list.clear();
				list.add(runLength);
			}
			else if (maxRun != -1 && (runCounts.get(runLength).intValue() == runCounts.get(maxRun).intValue()))
			{
				list.add(runLength);
			}
		}	
		
		int countAvgRun = maxRun;
		if (maxRun != -1) {
			// Median of the ties, taking the upper one for an even count: counts {4:3, 5:3, 6:1}
			// give 5.
			countAvgRun = list.get(list.size()/2);
			// share of runs within 10% of the typical run length
			int window = countAvgRun * 10/100 + 1;
			int sum = 0;
			for (int i = countAvgRun-window; i <= countAvgRun + window; i++) {
				if (runCounts.containsKey(i)) {
					sum += runCounts.get(i);
				}
			}
			
			outWidth.value = (float)sum / countRun;
		}
		else
		{
			outWidth.value = 0f;
		}

		outLength.value = countAvgRun;
		
		// A line with no points makes count 0 and the result NaN.
		return (float)black/count; 
	}
	
	/**
	 * Same fraction without run statistics, for java.awt points; also NaN when the line yields no
	 * points.
	 */
	public float getPercentOn(boolean b, Point inPoint, Point outPoint)
	{					
		int BLACK = b ? 1 : 0;

		int black = 0,
			count = 0;
		
		LineIterator iter = new LineIterator(IntPoint.toIntPoint(inPoint), IntPoint.toIntPoint(outPoint));		

			while (!iter.end()) {				
				
				boolean curRes = isBlack(iter.current().X, iter.current().Y);

				if (
					(!curRes && BLACK == 0) ||
					(curRes && BLACK != 0)
					) {
						black++;
				}

				iter.next();
				count++;
			}
		
		return (float)black/count; 
	}
	
	/**
	 * Starting at p and stepping along dxy, skips to the first pixel of the requested color if p
	 * is not that color. It then follows that color to its end and returns the midpoint between
	 * the last matching point and the next one. Leaving the image also ends either walk, so the
	 * result can fall at the border.
	 */
	public FloatPoint nextTransition(FloatPoint p, FloatVector dxy, float moduleSize, boolean black) {		
		
		LineIterator iter = new LineIterator(p, dxy);
		
		if (getGrayIsBlack(iter.current()) != black) {
			iter.next();
			while (in(iter.current()) && getGrayIsBlack(iter.current()) != black) {
				iter.next();
			}			
		}
		
		FloatPoint prev = iter.currentF();
		iter.next();
		while (in(iter.current()) && getGrayIsBlack(iter.current()) == black) {
			prev = iter.currentF();
			iter.next();
		}	
		
		return FloatPoint.div(FloatPoint.sum(iter.currentF(), prev), 2f);
	}

	// follows the direction until a black run of more than maxGap pixels begins
	public FloatPoint nextBlack(FloatPoint p, FloatVector dxy, int maxGap) {
		// The line spans 20 steps of dxy, but the loop below checks only that the point is inside
		// the image.
		LineIterator iter = new LineIterator(FloatPoint.toIntPoint(p),
				FloatPoint.toIntPoint(FloatVector.sum(p, FloatVector.mul(dxy, 20.0f))));
		IntPoint last = new IntPoint(iter.current());
		int gap = 0;
		boolean prevBlack = isBlack(iter.current());
		while (in(iter.current())) {
			boolean curBlack = isBlack(iter.current());
			// gap counts black pixels while prevBlack stays frozen at white; a black run of up to
			// maxGap pixels followed by white resets gap and is passed over. A black-to-white
			// change leaves gap at 0, so white after black is taken at once. With maxGap 2, a
			// 3-pixel black run breaks on its third pixel, leaving last on the white pixel before
			// it.
			if (prevBlack == curBlack) {
				gap = 0;
			}
			else if (!prevBlack && curBlack) {
				gap++;
			}
			if (gap > maxGap) break;
			if (gap == 0) {
				prevBlack = curBlack;
				last = new IntPoint(iter.current());
			}
			iter.next();
		}

		FloatPoint res = IntPoint.toFloatPoint(last);
		// diff points back from the stopping pixel, so the result lands on the side of last facing
		// the travel. For travel in +x, last (5,7) gives (6, 7.5), since an unchanged axis gets
		// the pixel middle.
		IntVector diff = IntPoint.sub(last, iter.current());
		if (diff.X < 0) res.X += 1;
		else if (diff.X == 0) res.X += 0.5f;

		if (diff.Y < 0) res.Y += 1;
		else if (diff.Y == 0) res.Y += 0.5f;

		return res;
	}
	
	/**
	 * Returns the point on the pixel's side facing dxy. Per axis it takes the low edge for a
	 * negative component, the middle for zero and the high edge for a positive one. p (3,5) with
	 * dxy (1,0) gives (4, 5.5).
	 */
	FloatPoint edgePointOf(IntPoint p, FloatVector dxy) {
		FloatPoint res = IntPoint.toFloatPoint(p);
		
		if (dxy.X < 0) ;
		else if (dxy.X == 0) res.X += 0.5;
		else res.X += 1;
		
		if (dxy.Y < 0) ;
		else if (dxy.Y == 0) res.Y += 0.5;
		else res.Y += 1;
		
		return res;
	}
	
	/**
	 * Midpoint of the pixel side facing an axis step: X -1 gives the left side and X 1 the right.
	 * Otherwise Y 1 gives the side at y + 1, and anything else the side at (x + 0.5, y). X is
	 * tested first, so a diagonal takes the left or right side.
	 */
	FloatPoint edgePointAlong(IntPoint centerPoint, IntVector dxy) {
		FloatPoint p = IntPoint.toFloatPoint(centerPoint);
		
		if (dxy.X == -1) { p.Y += 0.5; return p; }
		else  if (dxy.X == 1)  { return FloatVector.sum(p, new FloatVector(1f, 0.5f)); }
		
		else if (dxy.Y == 1)  { return FloatVector.sum(p, new FloatVector(0.5f, 1f)); }
		
		else { p.X += 0.5; return p; }
	}
	
	
	/**
	 * Moves point toward the middle of its module, first along dxy using moduleWidth, then along
	 * dyx using moduleHeight, starting from the first result. Each pass classifies the neighbors
	 * one vector step before and after. If both differ from the module color, the center becomes
	 * the midpoint of the two edges. If one differs, it becomes half a vector step inside that
	 * edge; if neither differs, the point stays. An edge at MODULE_TOLERANCE module sizes or
	 * farther leaves that pass unchanged.
	 */
	public FloatPoint findModuleCenter(FloatPoint point, boolean black, float moduleWidth, float moduleHeight, FloatVector dxy,
			FloatVector dyx) {
		FloatPoint res = point;
		FloatPoint edge;
		FloatPoint edge2;
		
		// center along dxy
		boolean top = moduleIsBlack(FloatVector.sub(res, dxy), moduleWidth, moduleHeight, dxy, dyx);
		boolean bottom = moduleIsBlack(FloatVector.sum(res, dxy), moduleWidth, moduleHeight, dxy, dyx);
		
		if (top != black && bottom != black) {
			edge = nextTransition(res, FloatVector.negate(dxy), moduleWidth, black);
			edge2 = nextTransition(res, dxy, moduleWidth, black);
			if (FloatPoint.sub(edge, res).length() < moduleWidth * MODULE_TOLERANCE
					&& FloatPoint.sub(edge2, res).length() < moduleWidth * MODULE_TOLERANCE)
				res = FloatPoint.div(FloatPoint.sum(edge, edge2), 2.0f);
		}
		else if (top != black) {
			edge = nextTransition(res, FloatVector.negate(dxy), moduleWidth, black);
			if (FloatPoint.sub(edge, res).length() < moduleWidth * MODULE_TOLERANCE) 
				res = FloatVector.sum(edge, FloatVector.div(dxy, 2.0f));
		}
		else if (bottom != black) {
			edge = nextTransition(res, dxy, moduleWidth, black);
			if (FloatPoint.sub(edge, res).length() < moduleWidth * MODULE_TOLERANCE) 
				res = FloatVector.sub(edge, FloatVector.div(dxy, 2.0f));
		}
		
		// center along dyx
		top = moduleIsBlack(FloatVector.sub(res, dyx), moduleWidth, moduleHeight, dxy, dyx);
		bottom = moduleIsBlack(FloatVector.sum(res, dyx), moduleWidth, moduleHeight, dxy, dyx);
		
		if (top != black && bottom != black) {
			edge = nextTransition(res, FloatVector.negate(dyx), moduleHeight, black);
			edge2 = nextTransition(res, dyx, moduleHeight, black);
			if (FloatPoint.sub(edge, res).length() < moduleHeight * MODULE_TOLERANCE
					&& FloatPoint.sub(edge2, res).length() < moduleHeight * MODULE_TOLERANCE)
				res = FloatPoint.div(FloatPoint.sum(edge, edge2), 2.0f);
		}
		else if (top != black) {
			edge = nextTransition(res, FloatVector.negate(dyx), moduleHeight, black);
			if (FloatPoint.sub(edge, res).length() < moduleHeight * MODULE_TOLERANCE) 
				res = FloatVector.sum(edge, FloatVector.div(dyx, 2.0f));
		}
		else if (bottom != black) {
			edge = nextTransition(res, dyx, moduleHeight, black);
			if (FloatPoint.sub(edge, res).length() < moduleHeight * MODULE_TOLERANCE) 
				res = FloatVector.sub(edge, FloatVector.div(dyx, 2.0f));
		}
		
		return res;
	}
	
	/**
	 * Decides from one interpolated sample at center, compared with bwThreshold.
	 */
	public boolean moduleIsBlack(FloatPoint center, float moduleWidth, float moduleHeight, FloatVector dxy, FloatVector dyx) {
		return isBlackSample(center);
	}	
	
	public float getModuleGrayLevel(FloatPoint center, float moduleWidth) {
		float accumulate = 0;
		int cnt = 0;
		// Offsets are scaled by a third of the module width, so all eight outer points lie 2/9 of
		// a module from the center. For width 9, the straight offsets are 2 pixels and the
		// diagonal ones about (1.41, 1.41).
		float off = moduleWidth/3;
		for (FloatPoint offset : SAMPLE_OFFSETS) {
			++cnt;
			// Inverting the gray makes the result darkness: 0 for an all-white module, 1 for an
			// all-black one.
			accumulate += 1 - getSample(FloatPoint.sum(center, FloatPoint.mul(offset, off)));
		}
		
		return accumulate / cnt;
	}
	
	// bilinear interpolation of the four pixels nearest to the point
	public float getSample(FloatPoint point) {
		// Pixel centers sit at integer + 0.5. The branches pick the neighbor column and row on the
		// side nearer the point and fold x and y so that 0.5 - x is the distance from the own
		// pixel's center. The weights 0.5 + x and 0.5 - x then sum to 1.
		IntPoint ip = new IntPoint(MathUtils.truncate(point.X), MathUtils.truncate(point.Y));
		float x = point.X - ip.X;
		float y = point.Y - ip.Y;
		IntPoint p1, p2, p3, p4;
		
		if (x < 0.5) {
			if(y < 0.5) {
				p1 = new IntPoint(ip.X, ip.Y);
				p2 = new IntPoint(ip.X - 1, ip.Y);
				p3 = new IntPoint(ip.X, ip.Y - 1);
				p4 = new IntPoint(ip.X - 1, ip.Y - 1);
			}
			else {				
				p1 = new IntPoint(ip.X, ip.Y);
				p2 = new IntPoint(ip.X - 1, ip.Y);
				p3 = new IntPoint(ip.X, ip.Y + 1);
				p4 = new IntPoint(ip.X - 1, ip.Y + 1);
				y = 1 - y;
			}
		}
		else { 
			if (y < 0.5) {
				p1 = new IntPoint(ip.X, ip.Y);
				p2 = new IntPoint(ip.X + 1, ip.Y);
				p3 = new IntPoint(ip.X, ip.Y - 1);
				p4 = new IntPoint(ip.X + 1, ip.Y - 1);
				x = 1 - x;
			}
			else {				
				p1 = new IntPoint(ip.X, ip.Y);
				p2 = new IntPoint(ip.X + 1, ip.Y);
				p3 = new IntPoint(ip.X, ip.Y + 1);
				p4 = new IntPoint(ip.X + 1, ip.Y + 1);
				x = 1 - x;
				y = 1 - y;
			}			
		}
		
		// For (2.25, 3.5): ip is (2,3), x 0.25 picks column 1, and y 0.5 picks row 4 and folds to
		// 0.5. The result is 0.75 of pixel (2,3) plus 0.25 of pixel (1,3), with row 4 weighted 0.
		float res = 
			getGray(p1) * (0.5f + x) * (0.5f + y) +
			getGray(p2) * (0.5f - x) * (0.5f + y) + 
			getGray(p3) * (0.5f + x) * (0.5f - y) + 
			getGray(p4) * (0.5f - x) * (0.5f - y);
			
		
		return res;
		
	}	
	
	// position of the last pixel of the given color before a color change, searched within MAX_GAP pixels; -1 if none
	int findRunEnd(BitArray list, int index, boolean black, int step) {
		// The neighbor at index + step must exist, else -1.
		if (index + step < 0 || index + step >=  list.size())  {
			return -1;
		}
		
		// Already at a run end: index has the color and the next pixel toward step does not.
		if (list.get(index) == black && list.get(index + step) == !black) {
			return index;
		}
		
		int cnt = 1;
		
		// From the other color, looks back against step for the color, up to 3 pixels with MAX_GAP
		// 4. A white index with black at index - step returns index - step.
		if (list.get(index) == !black) { 
			index -= step; 
			while (cnt < MAX_GAP && index >= 0 && index < list.size() && list.get(index) != black) {
				cnt++;
				index -= step;
			}	
			
			if (index < 0 ||
				index >= list.size() || 
				cnt >= MAX_GAP) return -1;
		}		
		else {
			// From the color, walks forward to where it stops and returns the pixel before. Ends
			// at index + step or index + 2 * step are accepted; a longer run gives -1.
			index += step; 
			while (cnt < MAX_GAP && index >= 0 && index < list.size() && list.get(index) == black) {
				cnt++; 	
				index += step;
			}	
			
			if (index <= 0 ||
				index >= list.size()  ||
				cnt >= MAX_GAP) { 
				
				return -1; 
			}
			
			index -= step;
		}
		
		
		return index;
		
	}

	
	/**
	 * Follows a boundary row by row in direction unitXY.Y from the row after top. In each row it
	 * takes the run end findRunEnd finds near the previous X in direction unitXY.X. It stops when
	 * no end is found, the end is 6 or more pixels off the prediction, or the rows run out.
	 * foundTop receives the last point whose end was within 1 pixel of prediction.
	 */
	public void findVLine(IntPoint top, Ref<IntPoint> foundTop, boolean black, IntPoint unitXY) {
		int i;
		int dist;
		int average = 0;
		int count = 1;
		
		boolean end = false;
		// starts out as the same object as foundTop.value
		IntPoint prevTop = foundTop.value = new IntPoint(top.X, top.Y + unitXY.Y);
		
		while (foundTop.value.Y >= 0 && foundTop.value.Y < matrix.getHeight() && !end) {
			i = findRunEnd(matrix.getRow(foundTop.value.Y), foundTop.value.X, black, unitXY.X);				

			if (i == -1) { end = true;	 foundTop.value.Y -= unitXY.Y;	break;	}
															
			// The prediction is top.X + 2 * average / count, with average the summed offsets and
			// count one more than the rows taken. The first row predicts top.X; after one row at
			// top.X + 1, the prediction is top.X + 1.
			dist = MathUtils.round(top.X + 2.0f * average / count) - i;			
			if (dist	 >= MAX_ERROR || 
				dist <= - MAX_ERROR) { end = true; foundTop.value.Y -= unitXY.Y; break; }							
			
			if (dist < 2 && dist > -2) {
				prevTop = new IntPoint(i, foundTop.value.Y);
			}
			
			average += i - top.X;
			count++;
			
			foundTop.value.Y += unitXY.Y;
			foundTop.value.X = i;
		}
		
		// Until a row matches within 1 pixel, prevTop is the moving scan point itself, including
		// the one-row step back on stopping. In that case the result is the last scanned position.
		foundTop.value = prevTop;
		
		// Y can be the height or -1 only when the aliased point ran off the image; it is pulled
		// back to the edge row.
		if (foundTop.value.Y == matrix.getHeight()) { foundTop.value.Y--;	return; }
		else if (foundTop.value.Y == -1) foundTop.value.Y++;
		
	}
	
	/**
	 * Column-by-column counterpart of findVLine: steps X by unitXY.X and finds run ends along each
	 * column in direction unitXY.Y. It predicts from cur.Y the same way and returns the last point
	 * within 1 pixel of prediction. It shares the aliasing of prev until the first match and the
	 * clamping to the image.
	 */
	public void findHLine(IntPoint cur, Ref<IntPoint> foundEnd, boolean black, IntPoint unitXY) {
		int i;
		int dist;
		int average = 0; 
		int count = 1;
		
		boolean end = false;
		// starts out as the same object as foundEnd.value
		IntPoint prev = foundEnd.value = new IntPoint(cur.X + unitXY.X, cur.Y);
		
		while (foundEnd.value.X >= 0 && foundEnd.value.X < matrix.getWidth() && !end) {
			i = findRunEnd(matrix.getColumn(foundEnd.value.X), foundEnd.value.Y, black, unitXY.Y);				
										
			if (i == -1) {	 end = true;  foundEnd.value.X -= unitXY.X;	break;	}
															
			dist = MathUtils.round(cur.Y + 2.0f * average / count) - i;			
			if (dist	 >= MAX_ERROR || 
				dist <= - MAX_ERROR) { end = true; foundEnd.value.X -= unitXY.X; break; }							
			
			if (dist < 2 && dist > -2) prev = new IntPoint(foundEnd.value.X, i);
			
			average += i - cur.Y;
			count++;
			
			foundEnd.value.X += unitXY.X;
			foundEnd.value.Y = i;
		}
		
		foundEnd.value = prev;
		if (foundEnd.value.X == matrix.getWidth()) { foundEnd.value.X--; return; }
		else if (foundEnd.value.X == -1) foundEnd.value.X++;
		
	}	
	
	/**
	 * Follows a boundary column by column to both sides of cur, using findRunEnd along each column
	 * with the given step. Each side ends at its last accepted column. If it reaches the image
	 * edge, it ends at -1 or at the width, since nothing clamps here.
	 */
	public void findHLine(IntPoint cur, Ref<IntPoint> foundLeft, Ref<IntPoint> foundRight, boolean black, int step) {
		int i;
		int dist;
		int average = 0;
		int count = 1;
		
		// scan to the left
		foundLeft.value =  new IntPoint(cur.X - 1, cur.Y);
		
		boolean end = false;
		while (foundLeft.value.X >= 0 && !end) {
			i = findRunEnd(matrix.getColumn(foundLeft.value.X), foundLeft.value.Y, black, step);				
										
			// Stepping X back returns to the last accepted column, whose Y is still its run end.
			// Failing at the first column leaves cur.X and cur.Y.
			if (i == -1) {	 end = true;	 foundLeft.value.X++;	break;	}
			
			// average telescopes to the total drift, latest run end minus cur.Y, and the
			// prediction stretches it by (count + 1) / count in integer arithmetic. Drift 2 after
			// two columns (count 3) gives 2 * 4 / 3 = 2.
			int cs = cur.Y + average * (count+1)/count;
															
			dist = cs - i;			
			if (dist	 >= MAX_ERROR || 
				dist <= - MAX_ERROR) { end = true; foundLeft.value.X++; break; }							
			
			average += i - foundLeft.value.Y;
			count++;
			
			foundLeft.value.X--;
			foundLeft.value.Y = i;
		}
		
		average = 0;
		count = 1;
		
		// scan to the right
		foundRight.value =  new IntPoint(cur.X + 1, cur.Y);
		
		end = false;
		while (foundRight.value.X < matrix.getWidth() && !end) {
			i = findRunEnd(matrix.getColumn(foundRight.value.X), foundRight.value.Y, black, step);				
										
			if (i == -1) { end = true; foundRight.value.X--;	break;	}
			
			int cs = cur.Y + average * (count+1)/count;
			
			dist = cs - i;			
			if (dist	 >= MAX_ERROR || 
				dist <= - MAX_ERROR) { end = true; foundRight.value.X--; break; }							
			
			average += i - foundRight.value.Y;
			count++;
			
			foundRight.value.X++;
			foundRight.value.Y = i;
		}
		
	}

	/**
	 * Moves edge toward `toward` one normInt step at a time, at most maxSteps times. It stops once
	 * a black pixel lies among edge and the maxSteps - 1 pixels before it on the line from start.
	 */
	public void adjustToEdge(IntPoint start, Ref<IntPoint> edge, IntPoint toward, int maxSteps) {
		IntVector dir = IntPoint.sub(toward, edge.value).normInt();
		LineIterator iter = new LineIterator(start, edge.value);
		int tries = maxSteps;
		boolean found = false;
		while (tries > 0 && !found) {
			iter.moveTo(edge.value);
			// look back for a black pixel within maxSteps
			int left = maxSteps;
			while (left > 0 && !isBlack(iter.current())) {
				left--;
				iter.previous();
			}
			if (left == 0) {
				tries--;
				edge.value = IntVector.sum(edge.value, dir);
				continue;
			}
			found = true;
		}
	}

	/**
	 * Moves edge away from `toward`, at most maxBlack steps, until the length pixels ending at
	 * edge on the line from start hold fewer than maxBlack black pixels.
	 */
	public void adjustToWhite(IntPoint start, Ref<IntPoint> edge, IntPoint toward, int length, int maxBlack) {
		IntVector dir = IntPoint.sub(toward, edge.value).normInt();
		LineIterator iter = new LineIterator(start, edge.value);
		int tries = maxBlack;
		boolean found = false;
		while (tries > 0 && !found) {
			iter.moveTo(edge.value);
			// count black pixels behind the edge, up to maxBlack
			int left = length;
			int blacks = 0;
			while (left > 0 && blacks < maxBlack) {
				if (isBlack(iter.current())) {
					blacks++;
				}
				left--;
				iter.previous();
			}
			if (blacks < maxBlack) {
				found = true;
				continue;
			}
			tries--;
			edge.value = IntVector.sub(edge.value, dir);
		}
	}

	/**
	 * Searches past end1 on the line from start for where the shape stops. At each new point,
	 * black pixels are backed off against step2, then a scan in the start-to-end2 direction of up
	 * to 2.5 times that length looks for black. The first point with none ends the search, and
	 * found is the point before it. Leaving the image first returns start.
	 */
	public void findEnd(IntPoint start, IntPoint end1, IntPoint end2, Ref<IntPoint> found) {
		IntVector dir1 = IntPoint.sub(end1, start);
		IntVector dir2 = IntPoint.sub(end2, start);
		int length1 = (int) dir1.length();
		int length2 = (int) dir2.length();
		int maxLength2 = (int) (dir2.length() * 2.5f);
		IntVector step2 = dir2.normInt();
		LineIterator iter = new LineIterator(start, end1);
		LineIterator side = new LineIterator(start, end2);
		iter.moveTo(end1);
		found.value = new IntPoint(start);

		boolean reached = false;
		while (!reached && in(iter.current())) {
			found.value = new IntPoint(iter.current());
			iter.next();
			while (isBlack(iter.current())) {
				iter.moveTo(IntVector.sub(iter.current(), step2));
			}
			// no black pixel along the second direction means the end is reached
			side.moveTo(iter.current());
			int left = maxLength2;
			while (left > 0 && !isBlack(side.current())) {
				left--;
				side.next();
			}
			reached = left == 0;
		}
		if (!reached) {
			found.value = new IntPoint(start);
			return;
		}

		// Then shifts found by step2, up to length2 times, until a black pixel lies within length1
		// pixels behind it on the first line.
		int tries = length2;
		boolean done = false;
		while (tries > 0 && !done) {
			iter.moveTo(found.value);
			int left = length1;
			while (left > 0 && !isBlack(iter.current())) {
				left--;
				iter.previous();
			}
			if (left == 0) {
				tries--;
				found.value = IntVector.sum(found.value, step2);
				continue;
			}
			done = true;
		}
	}

	/**
	 * Finds a pixel of color black at a change along dir and sets edge to the middle of its side
	 * facing dir. If start has the color, it walks forward to the last such pixel; if not, it
	 * searches backward for the nearest one. A start outside the image takes up to 10 steps to
	 * enter, and entering on the other color returns the last outside point. Failing cases return
	 * IntPoint.empty() with edge left at FloatPoint.empty().
	 */
	public IntPoint findTransition(IntPoint start, IntVector dir, boolean black, Ref<FloatPoint> edge) {
		edge.value = FloatPoint.empty();
		LineIterator iter = new LineIterator(start, IntVector.sum(start, dir));
		IntPoint last = IntPoint.empty();
		if (!in(start)) {
			// step into the image, at most 10 pixels
			int tries = 10;
			while (!in(iter.current()) && tries > 0) {
				last = new IntPoint(iter.current());
				tries--;
				iter.next();
			}
			if (!in(iter.current())) {
				return IntPoint.empty();
			}
			if (getGrayIsBlack(iter.current()) != black) {
				edge.value = edgePointAlong(last, dir);
				return last;
			}
		}
		if (getGrayIsBlack(iter.current()) == black) {
			while (in(iter.current()) && getGrayIsBlack(iter.current()) == black) {
				last = new IntPoint(iter.current());
				iter.next();
			}
			if (!in(last)) {
				return IntPoint.empty();
			}
			edge.value = edgePointAlong(last, dir);
			return last;
		}
		while (in(iter.current()) && getGrayIsBlack(iter.current()) != black) {
			iter.previous();
		}
		if (!in(iter.current())) {
			return IntPoint.empty();
		}
		edge.value = edgePointAlong(iter.current(), dir);
		return new IntPoint(iter.current());
	}
	
}
