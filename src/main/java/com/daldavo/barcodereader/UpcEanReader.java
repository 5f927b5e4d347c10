/*
 * Decodes EAN-13, UPC-A, EAN-8 and UPC-E symbols, and their 2- or 5-digit add-ons, from a single
 * row of bits. decodeRow finds a start guard and tries the main decoders in turn. It then builds a
 * FoundBarcode and verifies its checksum. Once an EAN-13 has been seen, it also looks for an
 * add-on and keeps it only when the add-on's box sits just past the EAN-13's. The decoders share
 * mutable state: symbolStart and rowEnd are a scan cursor, counters holds the run widths of the
 * last symbol read, decodedDigits collects digits, and barcodeType records which decoder ran last.
 * Because buildBarcode reads all of these, it must run right after the decoder whose result it
 * reports.
 */
package com.daldavo.barcodereader;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The public find flags select which symbologies decodeRow may report; with all of them left
 * false, every row returns null.
 */
class UpcEanReader extends RowBarcodeDecoder {

	/**
	 * Acceptance limits compared against calcDifference scores: a guard matches only when its
	 * score is below guardThreshold, and a separator is rejected when its score exceeds
	 * separatorThreshold. moduleThreshold is passed to every comparison as the second limit.
	 */
	private final float guardThreshold = 0.42f;
	private final float moduleThreshold = 0.6f;
	private final float separatorThreshold = 0.42f;
	private final float digitThreshold = 0.6f;
	private final float addOnThreshold = 0.42f;
	private final float symbolThreshold = 0.42f;
	/**
	 * Bar, space, bar widths in modules, searched bar first; also used as the end guard of EAN-13
	 * and EAN-8.
	 */
	private static int[] startGuard = new int[] {1, 1, 1};
	/**
	 * Five single-module runs, searched space first.
	 */
	private static int[] middleGuard = new int[] {1, 1, 1, 1, 1};
	/**
	 * Five-bit parity masks of an EAN-5 add-on, indexed by its check digit; bit 4 is the first
	 * digit, and a set bit means the digit came from the reversed pattern set. For example 20 is
	 * binary 10100, so digits one and three are reversed and the check digit is 1.
	 */
	private static final int[] ean5CheckValues = new int[] {24, 20, 18, 17, 12, 6, 3, 10, 9, 5};
	/**
	 * Six-bit parity masks of an EAN-13 left half, indexed by the implied leading digit; bit 5 is
	 * the first decoded digit. For example 11 is 001011, so the third, fifth and sixth digits are
	 * reversed and the leading digit is 1.
	 */
	private static final int[] firstDigitParities = new int[] {
		0,  // 0
		11, // 1
		13, // 2 
		14, // 3
		19, // 4
		25, // 5
		28, // 6
		21, // 7
		22, // 8
		26  // 9
	};
	/**
	 * Six single-module runs closing a UPC-E symbol, searched space first.
	 */
	private static final int[] upceEndGuard = new int[] {1, 1, 1, 1, 1, 1};
	/**
	 * Row index is the number system and column the check digit. Each entry in row 0 is the
	 * six-bit complement of the one below it (56 plus 7 is 63), so no mask appears in both rows.
	 */
	private static final int[][] upceParityTable = new int[][] { 
		{ 56, 52, 50, 49, 44, 38, 35, 42, 41, 37 }, { 7, 11, 13, 14, 19, 25, 28, 21, 22, 26 }
	};
	/**
	 * Module widths of the four runs of each digit. These are used alone for EAN-13 right halves
	 * and for EAN-8, where only indices 0 to 9 are accepted.
	 */
	private static final int[][] leftPatterns = new int[][] {
		{3, 2, 1, 1}, // 0
		{2, 2, 2, 1}, // 1
		{2, 1, 2, 2}, // 2
		{1, 4, 1, 1}, // 3
		{1, 1, 3, 2}, // 4
		{1, 2, 3, 1}, // 5
		{1, 1, 1, 4}, // 6
		{1, 3, 1, 2}, // 7
		{1, 2, 1, 3}, // 8
		{3, 1, 1, 2}  // 9
	};
	/**
	 * Indices 0 to 9 are leftPatterns and 10 to 19 the same widths reversed, so symbol % 10 is the
	 * digit and symbol >= 10 marks a reversed-parity digit.
	 */
	private static final int[][] allPatterns;

	static {
		allPatterns = new int[][] {
        	leftPatterns[0], leftPatterns[1], leftPatterns[2], leftPatterns[3], leftPatterns[4], leftPatterns[5], leftPatterns[6], leftPatterns[7], leftPatterns[8], leftPatterns[9],
            {1, 1, 2, 3}, // 0
            {1, 2, 2, 2}, // 1
            {2, 2, 1, 2}, // 2
            {1, 1, 4, 1}, // 3
            {2, 3, 1, 1}, // 4
            {1, 3, 2, 1}, // 5
            {4, 1, 1, 1}, // 6
            {2, 1, 3, 1}, // 7
            {3, 1, 2, 1}, // 8
            {2, 1, 1, 3}  // 9
       };
	}

	/**
	 * The add-on guard is searched bar first; the two-run separator lies between add-on digits.
	 */
	private static final int[] addOnStartGuard = new int[] {1, 1, 2};
	private static final int[] addOnSeparator = new int[] {1, 1};

	/**
	 * Stays true across rows from the first decoded EAN-13 until beforeDecoding runs or an add-on
	 * is accepted, so an add-on on a later row can still be paired; ean13Bounds holds that
	 * EAN-13's box.
	 */
	private boolean ean13Found = false;
	private Rectangle ean13Bounds = new Rectangle();

	/**
	 * Each decoder clears this first, so a failed attempt leaves no digits for the next decoder.
	 */
	private ArrayList<Integer> decodedDigits;

	/**
	 * findPattern sets both to the start and end of the guard it matched, and the decoders move
	 * them on; decodeRow and buildBarcode read them to place results and size quiet zones.
	 */
	private int symbolStart;
	private int rowEnd;

	/**
	 * Set by whichever decoder ran last and read by verifyCheckSum and buildBarcode.
	 */
	private BarcodeType barcodeType;

	public boolean findUpca;
	public boolean findEan13;
	public boolean findEan8;
	public boolean findEan5;
	public boolean findEan2;
	public boolean findOrphanedSupplementals;
	public boolean findUpce;

	/**
	 * Filled by decodeSymbol; callers add the four widths to rowOffset to step past the symbol.
	 */
	private int[] counters = new int[4];

	public UpcEanReader(DecodeHints consumer) {
		super(consumer);
		decodedDigits = new ArrayList<Integer>();
		// beforeDecoding is final, so this constructor call cannot reach a subclass override.
		beforeDecoding();
	}

	@Override
	public final void beforeDecoding() {
		this.ean13Found = false;
	}

	@Override
	public FoundBarcode[] decodeRow(int rowNumber, BitArray row)
	{
		// Each row restarts the cursor at 0. A failed quiet-zone check loops back and searches
		// again from rowEnd, just past the rejected guard.
		symbolStart = 0;
		rowEnd = 0;


		// Find start of barcode (start guard pattern)
		while (true)
		{
			if (!findPattern(row, rowEnd, false, startGuard))
				return null;

			// The guard width sizes the quiet-zone check; when quiet zones are not required, the
			// first start guard found is taken.
			int guardWidth = (rowEnd - symbolStart); 

			// Check for a quiet zone before the start guard
			if (requireQuietZones && !haveWhiteSpaceBefore(row, (symbolStart + 2 * guardWidth), symbolStart))
				continue;

			break;
		}


		// Decoding starts at the guard just found and leaves rowEnd at the symbol's end, where the
		// add-on search begins.
		FoundBarcode b = decodeMainBarcode(rowNumber, row);
		if (b !=  null) {

			// This compares the type after buildBarcode, so an EAN-13 reported as UPC-A also
			// returns here without an add-on search.
			if (b.type != BarcodeType.EAN13) {
				return new FoundBarcode[] { b };
			}
			else {
				this.ean13Found = true;
				this.ean13Bounds = b.getRectangle();

				if (!findOrphanedSupplementals)
					return new FoundBarcode[] { b };
			}
		}

		// With no symbol on this row, an EAN-13 seen on an earlier row still allows an add-on
		// search; findOrphanedSupplementals is consulted only when this row itself held an EAN-13.
		if (!this.ean13Found)
			return null;


		// Find start of add-on symbol (start guard pattern)
		FoundBarcode addOn = null;
		if ((findEan2 || findEan5) && (findPattern(row, rowEnd, false, addOnStartGuard))) {
			addOn = decodeAddOn(rowNumber, row);
		}

		if (addOn != null) {

			// The add-on is kept only if its box lies just beyond the EAN-13's, measured along the
			// longer side. For a horizontal EAN-13 at x 10 with width 95, the add-on must start
			// after 105 and before 152, and its y must be less than the EAN-13's y plus height
			// plus 47.
			boolean value = false;
			Rectangle addOnBounds = addOn.getRectangle();

			if (addOnBounds.intersects(this.ean13Bounds))
				value = false;
			else {

				if (this.ean13Bounds.width > this.ean13Bounds.height) {
					value = addOnBounds.x > this.ean13Bounds.x + this.ean13Bounds.width &&
							addOnBounds.x + addOnBounds.width > this.ean13Bounds.x + this.ean13Bounds.width &&
							addOnBounds.x < this.ean13Bounds.x + this.ean13Bounds.width + this.ean13Bounds.width / 2 &&
							addOnBounds.y < this.ean13Bounds.y + this.ean13Bounds.height + this.ean13Bounds.width / 2; 
				}
				else {
					value = addOnBounds.y > this.ean13Bounds.y + this.ean13Bounds.height &&
							addOnBounds.y > this.ean13Bounds.y + this.ean13Bounds.height &&
							addOnBounds.y < this.ean13Bounds.y + this.ean13Bounds.height + this.ean13Bounds.height / 2 &&
							addOnBounds.x < this.ean13Bounds.x + this.ean13Bounds.width + this.ean13Bounds.height / 2; 

				}

			}

			if (value) {

				// Clearing the flag pairs one EAN-13 with at most one add-on until another EAN-13
				// is decoded.
				this.ean13Found = false;

				if (b != null) 
					return new FoundBarcode[] { b, addOn };
				else
					return new FoundBarcode[] { addOn };

			}
			else if (b != null)
				return new FoundBarcode[] { b };
			else
				return null;

		}
		else if (b != null)
			return new FoundBarcode[] { b };
		else
			return null;


	}

	private FoundBarcode decodeMainBarcode(int rowNumber, BitArray row) {

		// Captured before decoding, since findPattern overwrites symbolStart at the middle and end
		// guards.
		int decodedRowStart = symbolStart; 

		// Decode barcode digits
		boolean decodeSymbol = decodeEanOrUpce(row, decodedRowStart, rowEnd);
		if (!decodeSymbol)
			return null;

		// 6 digits should be decoded at least: 
		if (decodedDigits.size() < 6)
			return null;

		return buildBarcode(row, rowNumber, decodedRowStart);
	}

	private FoundBarcode buildBarcode(BitArray row, int rowNumber, int decodedRowStart) {
		// symbolStart and rowEnd now bracket the last guard matched, or the last add-on digit, so
		// the quiet zone is three times that width: an end guard 3 pixels wide asks for 9.
		int quietZoneLength = 3 * (rowEnd - symbolStart);

		// Check the quiet zone after the barcode unless quiet zones are not required
		if (!requireQuietZones || haveWhiteSpaceAfter(row, rowEnd - quietZoneLength, rowEnd)) {

			// convert digits to int array from ArrayList
			int[] decodedArray = asIntArray(decodedDigits);

			// verify checksum
			boolean checkSumVerified = verifyCheckSum(decodedArray);

			if (!checkSumVerified)
				return null;

			FoundBarcode barcode = new FoundBarcode();
			barcode.type = this.barcodeType;
			barcode.value = digitsToString(decodedArray);

			// A one-pixel-tall box from the captured start to the cursor's end; decodeRow compares
			// these bounds when pairing add-ons.
			barcode.rect = new Rectangle(decodedRowStart, rowNumber, rowEnd - decodedRowStart, 1);

			barcode.rawData = decodedArray;

			// An EAN-13 is reported as is only when findEan13 is set. Otherwise, one with a
			// leading 0 becomes UPC-A when findUpca is set, so 0012345678905 becomes 012345678905
			// while rawData keeps all 13 digits. Any other EAN-13 is dropped.
			if (barcodeType == BarcodeType.EAN13) {

				// Without EAN-13 enabled, an EAN-13 starting with 0 is reported as UPC-A
				if (!findEan13 && barcode.value.charAt(0) == '0' && this.findUpca) {
					barcode.value = barcode.value.substring(1);
					barcode.type = BarcodeType.UPCA;
				}
				else if (!findEan13)
					return null;

			}

			return barcode;
		} 
		else 
			return null;	

	}

	/**
	 * Linear search of the mask table; -1 means the mask matches no check digit.
	 */
	private static int lookupEan5Checksum(int parity) {
		for (int d = 0; d < 10; d++)
			if (parity == ean5CheckValues[d])
				return d;

		return -1;
	}

	/**
	 * Implements scanning of EAN5 addon barcodes (5 digit after EAN13).
	 */
	protected boolean decodeEan5(BitArray row, int rowOffset)
	{
		this.barcodeType = BarcodeType.EAN5;

		decodedDigits.clear();

		Arrays.fill(counters, 0, 4, 0);


		// parity mask of the add-on digits
		int parity = 0;
		int symbolIndex = 0;
		int symbol = -1;

		// Each pass reads one digit under the looser add-on limit, steps past its four runs and
		// records its parity bit. It then steps over the separator, except after the fifth digit.
		// symbolStart ends at the last digit's start, which buildBarcode uses to size the quiet
		// zone.
		while (symbolIndex < 5 && rowOffset < row.size())
		{

			symbol = decodeSymbol(row, rowOffset, UpcEanReader.allPatterns, this.moduleThreshold, this.addOnThreshold);
			if (symbol < 0 || symbol > 19) {
				return false;
			}
			decodedDigits.add(symbol % 10);

			this.symbolStart = rowOffset;
			int i = 0;
			while (i < counters.length) {
				rowOffset += counters[i++];
			}

			if (symbol >= 10) {
				// Bit 4 belongs to the first digit, so a reversed third digit (index 2) sets 1 <<
				// 2.
				parity |= 1 << (4 - symbolIndex);
			}

			if (symbolIndex != 4) {
				// Read off separator if not last
				int[] seps = new int[2];
				if (!readModules(row, rowOffset, seps))
					return false;

				if (calcDifference(seps, UpcEanReader.addOnSeparator, this.moduleThreshold) > this.separatorThreshold)
					return false;

				int j = 0;
				while (j < seps.length) {
					rowOffset += seps[j++];
				}
			}
			symbolIndex++;
		}

		if (decodedDigits.size() != 5)
			return false;

		// The parity mask gives the expected check digit, which validateEan5Checksum compares with
		// the weighted digit sum.
		int checkValue = lookupEan5Checksum(parity);
		if (checkValue == -1)
			return false;

		if (!validateEan5Checksum(checkValue))
			return false;

		// Within this method, rowEnd is assigned only on success.
		rowEnd = rowOffset;

		return true;
	}






	/**
	 * Implements decode of EAN2 addon barcodes (2 digit after EAN13).
	 */
	protected boolean decodeEan2(BitArray row, int rowOffset) {

		this.barcodeType = BarcodeType.EAN2;

		decodedDigits.clear();

		Arrays.fill(counters, 0, 4, 0);

		boolean firstDigitOdd = false;
		boolean secondDigitOdd = false;

		int symbolIndex = 0;
		int symbol = -1;

		while (symbolIndex < 2 && rowOffset < row.size())
		{

			symbol = decodeSymbol(row, rowOffset, UpcEanReader.allPatterns, this.moduleThreshold, this.addOnThreshold);
			if (symbol < 0 || symbol > 19) {
				return false;
			}

			decodedDigits.add(symbol % 10);

			this.symbolStart = rowOffset;
			int i = 0;
			while (i < counters.length) {
				rowOffset += counters[i++];
			}

			if (symbolIndex == 0) {
				// A match among indices 0 to 9 counts as odd parity.
				firstDigitOdd = symbol < 10;
			}
			else {
				secondDigitOdd = symbol < 10;
			}

			if (symbolIndex != 1) {
				// Read off separator if not last
				int[] seps = new int[2];
				if (!readModules(row, rowOffset, seps)) {
					return false;
				}

				// If separator pattern differs from whitespace => wrong addon detected
				if (calcDifference(seps, UpcEanReader.addOnSeparator, this.moduleThreshold) > this.separatorThreshold)
					return false;

				int j = 0;
				while (j < seps.length) {
					rowOffset += seps[j++];
				}
			}
			symbolIndex++;
		}

		if (decodedDigits.size() != 2)
			return false;

		// The pair of parities must agree with the two-digit value, since this symbol carries no
		// check digit.
		if (matchesAddOnParity(firstDigitOdd, secondDigitOdd) == false)
			return false;

		rowEnd = rowOffset;

		return true;
	}





	private FoundBarcode decodeAddOn(int rowNumber, BitArray row) {
		
		// symbolStart is still the add-on guard's start from decodeRow. EAN-5 is tried before
		// EAN-2, and both start from the same guard end.
		int decodedRowStart = symbolStart; 

		// Try to decode Ean5
		if (findEan5 && decodeEan5(row, rowEnd)) 		
			return buildBarcode(row, rowNumber, decodedRowStart);

		// Try to decode Ean2
		if (findEan2 && decodeEan2(row, rowEnd))
			return buildBarcode(row, rowNumber, decodedRowStart);

		return null;

	}

	protected boolean decodeEan13(BitArray row, int rowOffset)
	{
		this.barcodeType = BarcodeType.EAN13;

		decodedDigits.clear();

		Arrays.fill(counters, 0, 4, 0);

		// parity mask that encodes the first digit
		int parityBitMask = 0;

		int symbolIndex = 0;
		int symbol = -1;

		// Left-half digits may come from either set. Each reversed digit sets bit 5 minus its
		// index, and the finished mask selects the implied leading digit, which is inserted at
		// index 0.
		while (symbolIndex < 6 && rowOffset < row.size())
		{

			symbol = decodeSymbol(row, rowOffset, UpcEanReader.allPatterns);
			if (symbol < 0 || symbol > 19) {
				return false;
			}
			decodedDigits.add(symbol % 10);

			int i = 0;
			while (i < counters.length) {
				rowOffset += counters[i++];
			}

			if (symbol >= 10) {
				parityBitMask |= 1 << (5 - symbolIndex);
			}

			symbolIndex++;
		}

		int firstDigit = lookupFirstDigit(parityBitMask);
		if (firstDigit == -1)
			return false;

		decodedDigits.add(0, firstDigit);

		// On success, rowEnd is the end of the middle guard, where the right half starts.
		if (!findPattern(row, rowOffset, true, UpcEanReader.middleGuard))
		{
			return false;
		}

		rowOffset = rowEnd;

		symbolIndex = 0;
		while (symbolIndex < 6 && rowOffset < row.size())
		{

			// Right-half digits must match one of the first ten patterns, so a reversed match
			// fails the symbol.
			symbol = decodeSymbol(row, rowOffset, UpcEanReader.leftPatterns);
			if (symbol < 0 || symbol > 9) {
				return false;
			}

			decodedDigits.add(symbol); 

			int i = 0;
			while (i < counters.length) {
				rowOffset += counters[i++];
			}

			symbolIndex++;
		}

		// Either loop can stop early at the end of the row, so the count is checked before the end
		// guard is searched.
		if (decodedDigits.size() != 12 && decodedDigits.size() != 13) {
			return false;
		}

		// Find end of barcode (end guard pattern).
		if (!findPattern(row, rowOffset, false, startGuard))
			return false;

		return true;
	}

	protected boolean decodeEan8(BitArray row, int rowOffset) {

		this.barcodeType = BarcodeType.EAN8;

		decodedDigits.clear();

		Arrays.fill(counters, 0, 4, 0);

		int symbolIndex = 0;
		int symbol = -1;

		// EAN-8 carries no parity-encoded digit: both halves of four use only the first ten
		// patterns, split by the middle guard and closed by the bar-first end guard.
		while (symbolIndex < 4 && rowOffset < row.size())
		{

			symbol = decodeSymbol(row, rowOffset, UpcEanReader.leftPatterns);
			if (symbol < 0 || symbol > 9) {
				return false;
			}

			decodedDigits.add(symbol);

			int i = 0;
			while (i < counters.length) {
				rowOffset += counters[i++];
			}

			symbolIndex++;
		}

		if (!findPattern(row, rowOffset, true, UpcEanReader.middleGuard))
			return false;

		rowOffset = rowEnd;

		symbolIndex = 0;
		while (symbolIndex < 4 && rowOffset < row.size())
		{

			symbol = decodeSymbol(row, rowOffset, UpcEanReader.leftPatterns);
			if (symbol < 0 || symbol > 9) {
				return false;
			}

			decodedDigits.add(symbol);

			int i = 0;
			while (i < counters.length) {
				rowOffset += counters[i++];
			}

			symbolIndex++;
		}

		if (decodedDigits.size() != 8)
			return false;

		// Find end of barcode (end guard pattern)
		if (!findPattern(row, rowOffset, false, UpcEanReader.startGuard))
			return false;

		return true;

	}


	/**
	 * Mask 0, with all six digits from the first set, maps to 0; a mask missing from the table
	 * gives -1.
	 */
	private static int lookupFirstDigit(int parityBitMask) {
		for (int digit = 0; digit < 10; digit++)
			if (parityBitMask == UpcEanReader.firstDigitParities[digit])
				return digit;

		return -1;
	}

	/**
	 * Returns -1 for null, empty input or any entry outside 0 to 9. convertUpceToUpca calls this
	 * while index 11 is still 0, so weight 3 falls on even indices 0 to 10.
	 */
	protected static int calculateUpcaChecksum(int[] digits)
	{
		if (digits == null || digits.length == 0)
			return -1;

		int current = 0;
		int result = 0;

		// Positions counted back from the next-to-last digit get weight 3, and the others weight
		// 1. The check digit brings the sum to a multiple of 10.
		for (int i = digits.length - 2; i >= 0; i -= 2) {
			current = digits[i];
			if (current < 0 || current > 9)
				return -1;
			result += current;
		}
		result *= 3;
		for (int i = digits.length - 1; i >= 0; i -= 2) {
			current = digits[i];
			if (current < 0 || current > 9)
				return -1;
			result += current;
		}

		// A sum of 45 gives (10 - 5) % 10, which is 5; the outer % 10 turns a sum already ending
		// in 0 into 0 rather than 10.
		return (10 - result % 10) % 10;
	}

	protected boolean decodeUpce(BitArray row, int rowOffset) {

		this.barcodeType = BarcodeType.UPCE;

		decodedDigits.clear();

		Arrays.fill(counters, 0, 4, 0);

		int parityBitMask = 0;
		int symbolIndex = 0;
		int symbol = -1;

		// UPC-E has six digits and no middle guard. Their parity mask encodes both the number
		// system and the check digit, which matchUpceParity adds, giving eight digits.
		while (symbolIndex < 6 && rowOffset < row.size())
		{

			symbol = decodeSymbol(row, rowOffset, UpcEanReader.allPatterns);
			if (symbol < 0 || symbol > 19) {
				return false;
			}

			decodedDigits.add(symbol % 10);

			int i = 0;
			while (i < counters.length) {
				rowOffset += counters[i++];
			}

			if (symbol >= 10) {
				parityBitMask |= 1 << (5 - symbolIndex);
			}

			symbolIndex++;
		}

		if (decodedDigits.size() != 6)
			return false;

		if (matchUpceParity(parityBitMask) == false)
			return false;

		// Find end of barcode (end guard pattern)
		if (!findPattern(row, rowOffset, true, UpcEanReader.upceEndGuard))
			return false;

		return true;
	}

	// Adds the number system digit in front and the check digit at the end
	private boolean matchUpceParity(int expectedParity) {

		// Row 0 is tried first. Digits are added only on a match, so a failure leaves the six
		// digits untouched.
		for (int parity = 0; parity <= 1; parity++)
			for (int digit = 0; digit < 10; digit++)
				if (expectedParity == UpcEanReader.upceParityTable[parity][digit]) {
					decodedDigits.add(0, parity);
					decodedDigits.add(digit);
					return true;
				}

		return false;
	}

	/**
	 * Tries EAN-13, which also covers UPC-A, then EAN-8, then UPC-E, each starting at the end of
	 * the start guard.
	 */
	private boolean decodeEanOrUpce(BitArray row, int rowOffset, int rowEnd) {

		if ((findEan13 || findUpca) && decodeEan13(row, rowEnd))
			return true;

		if (findEan8 && decodeEan8(row, rowEnd))
			return true;

		if (findUpce && decodeUpce(row, rowEnd))
			return true;

		return false;

	}

	/**
	 * Returns -1 when the runs cannot be read; otherwise it returns findSymbol's result, which
	 * each caller range-checks.
	 */
	protected int decodeSymbol(BitArray row, int rowOffset, int[][] patterns) {
		return decodeSymbol(row, rowOffset, patterns, this.moduleThreshold, this.symbolThreshold);
	}

	protected int decodeSymbol(BitArray row, int rowOffset, int[][] patterns, float moduleThreshold, float symbolThreshold) {

		if (!readModules(row, rowOffset, counters)) {
			return -1;
		}

		return findSymbol(counters, patterns, moduleThreshold, symbolThreshold);
	}

	protected boolean findPattern(BitArray row, int rowOffset, boolean whiteFirst, int[] pattern)
	{
		int patternLength = pattern.length;
		boolean isWhite = whiteFirst;

		// Skip to the first module of the expected color
		if (whiteFirst) {
			while (rowOffset < row.size()) {

				if (!row.get(rowOffset)) {
					break;
				}
				rowOffset++;

			}
		}
		else {

			while (rowOffset < row.size()) {
				if (row.get(rowOffset)) {
					break;
				}
				rowOffset++;

			}
		}

		int counterPosition = 0;
		// Local to this method, so guard searches leave the field holding digit run widths
		// untouched.
		int[] counters = new int[patternLength];
		int patternStart = rowOffset;

		for (int i = rowOffset; i < row.size(); i++) {
			// XOR with isWhite is true when the pixel has the current run's color, so it lengthens
			// that run.
			if (row.get(i) ^ isWhite) {
				counters[counterPosition]++;
			}
			else {
				if (counterPosition == patternLength - 1) {
					if (calcDifference(counters, pattern, this.moduleThreshold) < this.guardThreshold) {
						symbolStart = patternStart;
						// rowEnd is the first pixel after the pattern, where the next read begins.
						rowEnd = i;
						return true;
					}

					Ref<Integer> startRef = new Ref<Integer>(patternStart);
					skipTwoModules(startRef, counters);
					patternStart = startRef.value;
					// skipTwoModules updates the start through the Ref; the window is then one run
					// short, so the new run lands in the second-to-last slot.
					counterPosition--;

				}
				else {
					counterPosition++;
				}

				counters[counterPosition] = 1;
				isWhite = !isWhite;
			}
		}


		return false;
	}

	protected boolean verifyCheckSum(int[] decodedArray) {

		// Add-ons were already checked in decodeEan5 and decodeEan2.
		if (this.barcodeType == BarcodeType.EAN5 || this.barcodeType == BarcodeType.EAN2) {
			return true;
		}
		else {

			int[] checkedArray = decodedArray;

			// Check checksum
			if (this.barcodeType == BarcodeType.UPCE) {
				// The eight UPC-E digits are checked through their UPC-A expansion.
				checkedArray = convertUpceToUpca(decodedArray);

				// the decoded check digit must be the one computed for the UPC-A
				if (checkedArray != null && checkedArray[11] != decodedArray[decodedArray.length - 1])
					return false;
			}

			if (checkedArray == null)
				return false;

			if (checkedArray.length == 0)
				return false;

			int partialFactor = 0;
			int total = 0;

			// Weight 3 goes to every second digit counting back from the next-to-last, and weight
			// 1 to the rest, check digit included. A valid code sums to a multiple of 10: for
			// 012345000065 the sum is 36 plus 14, which is 50.
			for (int i = checkedArray.length - 2; i >= 0; i -= 2) {
				partialFactor = checkedArray[i];

				if (partialFactor < 0 || partialFactor > 9)
					return false;

				total += partialFactor;
			}

			total *= 3;

			for (int i = checkedArray.length - 1; i >= 0; i -= 2) {
				partialFactor = checkedArray[i];

				if (partialFactor < 0 || partialFactor > 9)
					return false;

				total += partialFactor;
			}
			int checkSum = (total % 10);

			if (checkSum == 0) {

				return true;

			}
			else
				return false;


		}

	}

	public static int[] convertUpceToUpca(int[] decodedArray)
	{
		int[] parts;

		// 6 digits are the bare UPC-E body, 7 have a trailing check digit, and 8 also have a
		// leading number system. The six body digits and the number system are kept.
		if (decodedArray.length == 6)
			parts = decodedArray; 
		else if (decodedArray.length == 7)
			parts = Arrays.copyOf(decodedArray, 6);
		else if (decodedArray.length == 8) {
			parts = Arrays.copyOfRange(decodedArray, 1, 7);
		} else
			return null;
		
		// Index 0 is the number system when given, else 0; slots the switch leaves unset stay 0.
		int[] result = new int[12];
		if (decodedArray.length == 8)
			result[0] = decodedArray[0];

		// The last body digit picks the layout. With 0 to 2, that digit moves up front, so body
		// 1,2,3,4,5,0 becomes 0 1 2 0 0 0 0 0 3 4 5 plus a check digit. With 3 or 4, the first
		// three or four digits stay in front. From 5 up, body 1,2,3,4,5,6 gives 0 1 2 3 4 5 0 0 0
		// 0 6 with check 5.
		switch (parts[5]) {
		case 0:
		case 1:
		case 2:


			result[1] = parts[0];
			result[2] = parts[1];
			result[3] = parts[5];
			result[8] = parts[2];
			result[9] = parts[3];
			result[10] = parts[4];
			break;
		case 3:
			result[1] = parts[0];
			result[2] = parts[1];
			result[3] = parts[2];
			result[9] = parts[3];
			result[10] = parts[4];
			break;
		case 4:
			result[1] = parts[0];
			result[2] = parts[1];
			result[3] = parts[2];
			result[4] = parts[3];
			result[10] = parts[4];
			break;
		default:
			result[1] = parts[0];
			result[2] = parts[1];
			result[3] = parts[2];
			result[4] = parts[3];
			result[5] = parts[4];
			result[10] = parts[5];
			break;
		}

		int checkDigit = calculateUpcaChecksum(result);
		// A -1 from the checksum leaves index 11 at 0.
		if (checkDigit > -1)
			result[11] = checkDigit;

		return result;
	}

	private String digitsToString(int[] digits) {

		StringBuilder sb = new StringBuilder();

		// Offsetting from '0' maps 0 to 9 onto the characters '0' to '9'.
		for(int digit : digits)
			sb.append((char)('0' + digit));

		return sb.toString();

	}

	/**
	 * Digits at even indices weigh 3 and odd ones weigh 9; the sum's last decimal must equal the
	 * check digit. For 5,2,4,9,5 the sum is 15+18+12+81+15, which is 141, so the check digit is 1
	 * and the parity mask must be 20.
	 */
	private boolean validateEan5Checksum(int expectedCheckDigit)
	{
		int sum = 0;

		for (int t = 0; t < 5; t++)
		{
			if (t % 2 == 0)
				sum += decodedDigits.get(t) * 3;
			else
				sum += decodedDigits.get(t) * 9;
		}

		int checksum = sum % 10;

		if (checksum == expectedCheckDigit)
			return true;
		else
			return false;
	}

	private boolean matchesAddOnParity(boolean firstDigitOdd, boolean secondDigitOdd) {
		int addOnValue = this.decodedDigits.get(0) * 10
				+ this.decodedDigits.get(1);

		// Value mod 4 fixes the parity pair: 0 both odd, 1 odd then even, 2 even then odd, 3 both
		// even. For 34 the remainder is 2, so the first digit must be reversed and the second not.
		switch (addOnValue % 4) {
		case 0:
			if (firstDigitOdd && secondDigitOdd)
				return true;
			else
				return false;

		case 1:
			if (firstDigitOdd && !secondDigitOdd)
				return true;
			else
				return false;

		case 2:
			if (!firstDigitOdd && secondDigitOdd)
				return true;
			else
				return false;

		case 3:
			if (!firstDigitOdd && !secondDigitOdd)
				return true;
			else
				return false;

		default: // never
			return false;
		}

	}

}
