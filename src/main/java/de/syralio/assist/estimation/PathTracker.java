/*
 * Fuses a stream of position fixes with separately reported segment steps into a corrected track,
 * and estimates a fixed heading offset between the two. Each update call stores new fixes in a
 * two-slot history ring and new steps in two-slot path rings. It finds where the latest step ends
 * along the fix history and feeds the length and direction mismatch there to a Kalman filter,
 * whose state places the next corrected path point. Accepted corners fill a ten-sample buffer;
 * once it is full, each new corner refits lines in three frames, and the rotation between the
 * dead-reckoned track and the corrected track becomes bearingOffset. All state is kept in instance
 * fields across calls, and results leave through the arrays passed to update and through
 * getEstimateX and getEstimateY.
 */
package de.syralio.assist.estimation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import de.syralio.assist.sensor.motion.math.Constants;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class PathTracker {

	//
	// Variable declarations
	//

	// second order low-pass filter: ic = denominator, kc = numerator
	private static float ic[] = {1.0f, 0.0f, 0.17157288f};

	/**
	 * Numerator taps, applied to the current, previous and second previous raw value. They sum to
	 * 1.17157292 and the denominator ic sums to 1.17157288, so the gain at rest is about 1: a
	 * constant input of 5 settles to an output of about 5.
	 */
	private static float kc[] = {0.29289323f, 0.58578646f, 0.29289323f};

	/**
	 * Result of angleMath.gaussian applied to the gap between the turn of bearingHistory and the
	 * turn between successive corners. It is reset to 0 before each corner evaluation and set to 1
	 * while either bearing ring is not yet full. The detection test compares it with 0.5 or 0.3,
	 * and the sample rejection test compares it with 0.3.
	 */
	private float steerCorrection = 0;

	/**
	 * Built like steerCorrection, but uses bearingDiffC where steerCorrection uses bearingDiffB.
	 */
	private float turnCorrection = 0;

	/**
	 * Slots in each fix-history ring. With 2 slots, the slot at historyIndex is both the older
	 * entry and the next one to be overwritten, so (historyIndex - 2 + ringSize) % ringSize names
	 * that same slot and (historyIndex - 1 + ringSize) % ringSize names the newest.
	 */
	private int ringSize = 2;

	/**
	 * Slots in the segment rings (lengths, headings, segment-end values, path, velocity and
	 * estimate points). As with ringSize, pathIndex - 1 is the newest entry and pathIndex - 2 the
	 * older one.
	 */
	private int pathSize = 2;

	/**
	 * Accepted corner samples needed before a line fit runs; the step-angle arrays hold
	 * sampleCount - 1 entries.
	 */
	private int sampleCount = 10;

	/**
	 * Holds the previous call's states[3]; with prevRange it detects the arrival of a new segment.
	 */
	private float prevHeading = 0f;

	private float prevX = 0f;

	private float prevY = 0f;

	private float prevRange = 0f;

	/**
	 * Holds states[3], which the segment step also stores as a segment length; range below holds
	 * states[4], which is stored as the segment heading.
	 */
	private float heading = 0;

	private float posX = 0;

	private float posY = 0;

	private float range = 0;

	private float gainA = 0.4f;

	private float gainB = 0.6f;

	private float gainC = 0.6f;

	/**
	 * Copied from pendingFlagB at the first new fix after a segment arrives and cleared at the end
	 * of that same call, so that fix forces exactly one more filter update.
	 */
	private int pendingFlagA = 0;

	/**
	 * Raised when a segment arrives and kept until the next new fix; while it is 1, every call
	 * that isn't fully still runs the filter update.
	 */
	private int pendingFlagB = 0;

	/**
	 * Rotation added to the reported segment headings. While it is exactly 0, the corrected track
	 * copies raw fixes; once a fit makes it non-zero, path points are dead-reckoned with the
	 * filter correction, and different process-noise levels are used.
	 */
	private float bearingOffset = 0f * Constants.DEG_TO_RAD;

	/**
	 * Follows bearingOffset after each fit until the lock completes (lockCount 3); from then on
	 * every fit restores the earlier value, so it stops changing while bearingOffset keeps
	 * following new fits. A non-zero value sets lockedFlag.
	 */
	private float bearingOffsetCopy = 0f * Constants.DEG_TO_RAD;

	private int pathIndex = 0;

	private int historyIndex = 0;

	private float[] segmentLengths = new float[pathSize];

	private float[] segmentHeadings = new float[pathSize];

	private float[][] historyPoints = new float[ringSize][2];

	/**
	 * Fixes that the corner step may re-project onto the corrected segment; these, not the raw
	 * fixes, are returned through rotPoints.
	 */
	private float[][] historyPointsAlt = new float[ringSize][2];

	private float[] pathDistance = new float[pathSize];

	private float[] historyDistance = new float[ringSize];

	private float[] historyDy = new float[ringSize];

	private float[] historyRange = new float[ringSize];

	private float[] historyHeading = new float[ringSize];

	private int firstPathFlag = 0;

	private int secondPathFlag = 0;

	private float startDistance = 0f;

	/**
	 * History-ring slots around the latest corners, stored as floats and cast back to int when
	 * used as loop bounds.
	 */
	private float[] cornerIndices1 = new float[2];

	private float[] cornerIndices2 = new float[2];

	private float cornerFlag = 0;

	private int cornerCount = 0;

	private float[][] cornerPoints = new float[2][2];

	private float cornerLength = 0;

	private float cornerAngle = 0;

	/**
	 * 0 when a filter update is pending without a corner, 1 when a corner was interpolated in this
	 * call, 2 when neither applies, 3 when the segment inputs and states[0] are all unchanged
	 * since the last call.
	 */
	private int stateMode = 2;

	private int startFlag = 0;

	private float lastDistance = 0;

	private float prevDistance = 0;

	private float bearing = 0;

	private int updateFlag = 0;

	MathUtils angleMath = new MathUtils();

	KalmanFilter kalman = new KalmanFilter();

	private float[][] pathPoints = new float[pathSize][2];

	private float[][] velocityPoints = new float[pathSize][2];

	private float[][] estimatePoints = new float[pathSize][2];

	/**
	 * Zeroed at the start of every update and passed to kalman.update as its first matrix.
	 */
	private RealMatrix measurementMatrix = new Array2DRowRealMatrix(2, 1);

	private RealMatrix processCov = new Array2DRowRealMatrix(angleMath.toDouble(Constants.IDENTITY2)).scalarMultiply(0.01);

	private RealMatrix stateCov = new Array2DRowRealMatrix(angleMath.toDouble(Constants.IDENTITY2));

	private RealMatrix measurementNoise = new Array2DRowRealMatrix(2, 2);

	private RealMatrix innovation = new Array2DRowRealMatrix(2, 1);

	/**
	 * Only the diagonals of processNoiseHigh and processNoiseLow are rewritten later. Low/high
	 * pairs are 1e-6/1 around detections or outliers, 1e-4/1e-4 in normal offset tracking,
	 * 1e-3/1e-5 while no offset exists, and 1e-5/1 for mode-0 updates.
	 */
	private RealMatrix processNoiseHigh = new Array2DRowRealMatrix(angleMath.toDouble(Constants.IDENTITY2)).scalarMultiply(0.001);

	private RealMatrix processNoiseLow = new Array2DRowRealMatrix(angleMath.toDouble(Constants.IDENTITY2)).scalarMultiply(0.0001);

	private int initState = 0;

	/**
	 * Three-slot ring of segment headings (states[4]); the bearing uses the two entries older than
	 * the newest one.
	 */
	private float[] headingHistory = new float[pathSize + 1];

	private int headingCount = 0;

	private int headingReady = 0;

	private float[] bearingHistory = new float[2];

	private int sampleFill = 0;

	private int sampleIndex = 0;

	/**
	 * Buffered samples copied oldest first, as doubles, for the regressions; trajectoryY holds the
	 * matching dead-reckoned points.
	 */
	private double[][] trajectoryX = new double[sampleCount][3];

	private double[][] trajectoryY = new double[sampleCount][3];

	/**
	 * The same points turned by 45 degrees; perpX and perpY below map (x, y) to (y, -x), a quarter
	 * turn.
	 */
	private double[][] rotatedX = new double[sampleCount][2];

	private double[][] rotatedY = new double[sampleCount][2];

	private double[][] perpX = new double[sampleCount][2];

	private double[][] perpY = new double[sampleCount][2];

	/**
	 * Ring of older corrected path points, one per accepted corner; sampleBufY holds the matching
	 * velocityPoints at the same index.
	 */
	private float[][] sampleBufX = new float[sampleCount][3];

	private float[][] sampleBufY = new float[sampleCount][3];

	private float[] alignedX = new float[sampleCount];

	private float[] alignedY = new float[sampleCount];

	private float[] alignedRotX = new float[sampleCount];

	private float[] alignedRotY = new float[sampleCount];

	private float[] alignedPerpX = new float[sampleCount];

	private float[] alignedPerpY = new float[sampleCount];

	private float errorX = 0;

	private float errorY = 0;

	Random random = new Random();

	private float noiseVariance = 0.001f;

	private float noiseMean = 0f;

	private float noiseSample = 0f;

	SimpleRegression filterX = new SimpleRegression(true);

	SimpleRegression filterY = new SimpleRegression(true);

	SimpleRegression filterRotX = new SimpleRegression(true);

	SimpleRegression filterRotY = new SimpleRegression(true);

	SimpleRegression filterPerpX = new SimpleRegression(true);

	SimpleRegression filterPerpY = new SimpleRegression(true);

	private float scaleX = 0f;

	private float scaleY = 0f;

	private float offsetX = 0f;

	private float offsetY = 0f;

	private float rotScaleX = 0f;

	private float rotScaleY = 0f;

	private float rotOffsetX = 0f;

	private float rotOffsetY = 0f;

	private float perpScaleX = 0f;

	private float perpScaleY = 0f;

	private float perpOffsetX = 0f;

	private float perpOffsetY = 0f;

	StatsAccumulator pathStats = new StatsAccumulator();

	/**
	 * bearingOffsetCopy as it was before the current fit, written back once the lock is complete.
	 */
	private float lockedBearing = 0;

	/**
	 * Set once bearingOffsetCopy is non-zero after a fit, and cleared only through requestReset.
	 * Together with lockCount == 3 it switches estimatePoints to dead reckoning.
	 */
	private int lockedFlag = 0;

	private float angleDiffA = 0f;

	private float angleDiffC = 0f;

	private float angleDiffE = 0f;

	private float angleDiffB = 0f;

	private float angleDiffD = 0f;

	private float angleDiffF = 0f;

	/**
	 * Distance of each of the six candidate offsets from the trimmed circular mean. The array is
	 * sorted in place, so angleDiffsCopy keeps the original order and lets the smallest distance
	 * be matched back to its candidate.
	 */
	private float[] angleDiffs = new float[6];

	private float[] angleDiffsCopy = new float[6];

	private float[] pathAngles = new float[sampleCount - 1];

	private float[] sampleAngles = new float[sampleCount - 1];

	private float[] relAngles = new float[sampleCount - 1];

	private float sumSin = 0;

	private float sumCos = 0;

	private float meanAngle = 0;

	private float circularMean = 0;

	private float[] sortedAbsDiffs = new float[sampleCount - 1];

	/**
	 * For each rank in sortedAbsDiffs, the step index in absDiffs that has that deviation.
	 */
	private int[] sortIndex = new int[sampleCount - 1];

	private float[] absDiffs = new float[sampleCount - 1];

	private float minDiff = 0;

	private int cornerCounter = 0;

	private int lockCount = 0;

	private int bearingIdx = 0;

	private int pathIdxA = 0;

	private int bearingReady = 0;

	private int pathReady = 0;

	private int pathFullFlag = 0;

	private float bearingDiffA = 0;

	private float bearingDiffB = 0;

	private float bearingDiffC = 0;

	private float[] bearingHist2 = new float[2];

	private int bearingIdx2 = 0;

	private float sideLength = 0;

	private float rangeVal = 0;

	private float headingVal = 0;

	private float lastX = 0;

	private float lastY = 0;

	private float prevPtX = 0;

	private float prevPtY = 0;

	/**
	 * Newest segment-end value at each accepted sample; a jump of more than 1500 between the last
	 * two entries cuts the buffer back to the newest sample.
	 */
	private float[] sampleTimes = new float[sampleCount];

	/**
	 * segmentDist at each accepted sample; a value above 1.5 empties the buffer.
	 */
	private float[] sampleDists = new float[sampleCount];

	private int sampleReady = 0;

	private float segmentDist = 0;

	private float resetFlag = 0;

	private int sampleIdx2 = 0;

	private float workBuf[] = new float[sampleCount * 2];

	private float pathDx = 0;

	private float pathDy = 0;

	private float pathDz = 0;

	private int stepCount = 0;

	private int slowFlag = 0;

	private int lastDetect = 0;

	private int detectFlag = 0;

	private int outlierFlag = 0;

	private int prevOutlier = 0;

	private int tickA = 0;

	private int tickB = 0;

	private int tickC = 0;

	private int tickD = 0;

	private int tickE = 0;

	private int rotIdx = 0;

	/**
	 * Three-slot rings of filter input and output, indexed by rotIdx and shared by the x and y
	 * filters.
	 */
	private float rawX[] = new float[3];

	private float filteredX[] = new float[3];

	private float rawY[] = new float[3];

	private float filteredY[] = new float[3];

	private float lastFilteredX = 0;

	private float lastFilteredY = 0;

	private int forceFlag = 0;

	// stockage des variables precedentes

	private float[] prevStatus = new float[8];

	private float prevMode = 0;

	/**
	 * Set by requestReset and handled at the start of the next update, so a reset takes effect
	 * only on that call.
	 */
	private boolean resetRequested = false;

	/**
	 * Gets one semicolon-separated line of 23 fields, ending in a newline, for each filter update.
	 */
	ArrayList<String> traceLines = new ArrayList<>();

	private int stateFlag = 0;

	public PathTracker() {
	}

	/**
	 * Reads slot 0 of estimatePoints; as pathIndex advances, that slot is alternately the newest
	 * and the older entry. Before the first update it returns 0.
	 */
	public double getEstimateX() {
		return estimatePoints[0][0];
	}

	/**
	 * Processes one input row. states needs at least eight values: [0] is the value along which
	 * fixes and segment ends are matched, [1] and [2] are a position fix, [3] and [4] are segment
	 * length and heading, and [5] to [7] are tested against thresholds. rotStepAll and rotPoints
	 * (at least 2x2) receive the older and newest raw and re-projected fixes; rotStep2All (at
	 * least 2x6) receives the anchor point when a segment arrives or the track is re-anchored.
	 */
	void update(float[] states, float[][] rotStepAll, float[][] rotPoints, float[][] rotStep2All) {

		// The filter gets a zero column here on every call; nothing else in this class writes it.
		measurementMatrix.setEntry(0, 0, 0.0d);
		measurementMatrix.setEntry(1, 0, 0.0d);

		if (resetRequested) {
			// Only the lock state is cleared; bearingOffset, the rings and the fitted buffer keep
			// their values.
			lockCount = 0;
			lockedFlag = 0;
			resetRequested = false;
		}

		// Initialisation des matrices de calcul avec la position initiale donnee par le detecteur d'activite
		if (initState == 0) {
			// Both slots of every track ring start at the same point, so older-slot reads made
			// before two segments have arrived start from this point rather than from 0.
			pathPoints[0][0] = StationarityDetector.getResultX();
			pathPoints[1][0] = StationarityDetector.getResultX();
			pathPoints[0][1] = StationarityDetector.getResultY();
			pathPoints[1][1] = StationarityDetector.getResultY();

			velocityPoints[0][0] = StationarityDetector.getResultX();
			velocityPoints[1][0] = StationarityDetector.getResultX();
			velocityPoints[0][1] = StationarityDetector.getResultY();
			velocityPoints[1][1] = StationarityDetector.getResultY();

			estimatePoints[0][0] = StationarityDetector.getResultX();
			estimatePoints[1][0] = StationarityDetector.getResultX();
			estimatePoints[0][1] = StationarityDetector.getResultY();
			estimatePoints[1][1] = StationarityDetector.getResultY();

			// Makes this seeding run only on the first call.
			initState = 1;
		}

		// stateMode and updateFlag are rebuilt on every call from the pending flags, the stillness
		// test and the corner tests below.
		stateMode = 2;
		updateFlag = 0;

		if (Math.abs(states[1] - 8.7789) < 0.0001) {
			forceFlag = 1;
		}

		posX = states[1];
		posY = states[2];
		heading = states[3];
		range = states[4];

		// new position sample
		if (posX != prevX || posY != prevY || states[7] != prevStatus[7]) {

			// A change in states[7] alone also counts as a new fix. tickB is zeroed here, so the
			// three-update outlier count restarts with every new fix.
			outlierFlag = 0;
			tickB = 0;

			if (Math.abs(posY + 3.9684) < 0.0001 && Math.abs(posX - 9.7007) < 0.0001) {
				forceFlag = 1;
			}

			// A segment seen earlier becomes a one-shot update request for this fix.
			if (pendingFlagB == 1) {
				pendingFlagA = 1;
				pendingFlagB = 0;
			}

			// The same fix goes into the raw ring and the re-projection ring; only the corner step
			// later changes historyPointsAlt.
			historyPoints[historyIndex][0] = states[1];
			historyPoints[historyIndex][1] = states[2];
			historyPointsAlt[historyIndex][0] = states[1];
			historyPointsAlt[historyIndex][1] = states[2];
			historyDistance[historyIndex] = states[0];
			historyDy[historyIndex] = states[5];
			historyRange[historyIndex] = states[6];
			historyHeading[historyIndex] = states[7];

			// Example: states[5] = 0.05, states[6] = 2.5 and states[7] = 0.2 give detectFlag 1,
			// because 2.5 < 3.
			if (historyDy[historyIndex] > 0.1 || historyRange[historyIndex] < 3 || historyHeading[historyIndex] > 0.5) {
				detectFlag = 1;
			} else {
				detectFlag = 0;
			}

			// A detection in this fix or in the previous one sets the noise pair to 1e-6/1; the
			// corner step may overwrite it later in the same call.
			if (detectFlag == 1 || lastDetect == 1) {
				processNoiseLow.setEntry(0, 0, 0.000001d);
				processNoiseLow.setEntry(1, 1, 0.000001d);
				processNoiseHigh.setEntry(0, 0, 1d);
				processNoiseHigh.setEntry(1, 1, 1d);
			}

			// Marks, once, the first fix at or beyond the first segment's starting value.
			if (historyDistance[historyIndex] >= startDistance && cornerFlag == 0 && startFlag == 1) {
				cornerIndices1[cornerCount] = historyIndex;
				cornerFlag = 1;
			}

			// Set when the second fix is written, i.e. once both history slots hold data.
			if (historyIndex == 1 && secondPathFlag == 0) {
				secondPathFlag = 1;
			}

			historyIndex = (historyIndex + 1) % ringSize;
		}

		// new segment
		if (heading != prevHeading || range != prevRange) {

			// Starts an update that lasts until the next new fix.
			pendingFlagB = 1;

			// states[3] and states[4] are stored in the slot being replaced, which after the
			// increment below becomes the newest.
			segmentLengths[pathIndex] = states[3];
			segmentHeadings[pathIndex] = states[4];
			headingHistory[headingCount] = states[4];
			pathDistance[pathIndex] = states[0];

			// startDistance is the states[0] seen when the very first segment slot is written.
			if (firstPathFlag == 0 && pathIndex == 0) {
				startDistance = states[0];
				startFlag = 1;
			}

			// Set once the second segment is written, i.e. once both segment slots hold data.
			if (pathIndex == 1 && firstPathFlag == 0) {
				firstPathFlag = 1;
			}

			// Set once all three heading slots hold data, which enables the circular-mean bearing.
			if (headingCount == 2 && headingReady == 0) {
				headingReady = 1;
			}

			// Reports the last anchor point, the previous fix and the previous call's states[0] at
			// the moment the segment arrives, before the rings advance.
			rotStep2All[0][0] = lastX;
			rotStep2All[1][0] = lastY;
			rotStep2All[0][5] = prevPtX;
			rotStep2All[1][5] = prevPtY;
			rotStep2All[0][2] = prevStatus[0];

			pathIndex = (pathIndex + 1) % pathSize;
			// The heading ring has pathSize + 1 slots, so it fills one segment later than the path
			// ring.
			headingCount = (headingCount + 1) % (pathSize + 1);
		}

		// Either pending flag requests a filter update in mode 0; a corner found below raises it
		// to mode 1.
		if (pendingFlagA == 1 || pendingFlagB == 1) {
			updateFlag = 1;
			stateMode = 0;
		}

		// si position pas en evolution
		if (heading == prevHeading && range == prevRange && prevStatus[0] == states[0]) {
			// If the segment and states[0] are all unchanged, any pending update is cancelled for
			// this call, even one requested through pendingFlagA or pendingFlagB.
			updateFlag = 0;
			stateMode = 3;
		}

		// Saved only after the segment report and the stillness test have used the previous call's
		// values.
		prevStatus[0] = states[0];
		prevStatus[5] = states[5];
		prevStatus[6] = states[6];
		prevStatus[7] = states[7];

		if (secondPathFlag == 1 && firstPathFlag == 1 && updateFlag == 1) {

			// Corner evaluation runs only when both rings are full and an update is due. If no
			// corner case matches, the trace records these defaults (10, 0, 10) for sideLength,
			// rangeVal and headingVal.
			steerCorrection = 0;
			turnCorrection = 0;
			sideLength = 10;
			rangeVal = 0;
			headingVal = 10;
			slowFlag = 0;

			// segment end lies strictly between the two last history samples
			if (historyDistance[(historyIndex - 1 + ringSize) % ringSize] > pathDistance[(pathIndex - 1 + pathSize) % pathSize]
					&& historyDistance[(historyIndex - 2 + ringSize) % ringSize] < pathDistance[(pathIndex - 1 + pathSize) % pathSize]) {

				// Linear interpolation between the two fixes. Example: older fix (0, 0) at 10 and
				// newer fix (4, 2) at 14, with the segment ending at 12, give a fraction of 0.5
				// and a corner at (2, 1). cornerPoints is a two-slot ring indexed by pathIdxA.
				cornerPoints[pathIdxA][0] = historyPoints[(historyIndex - 2 + ringSize) % ringSize][0]
						+ (pathDistance[(pathIndex - 1 + pathSize) % pathSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						/ (historyDistance[(historyIndex - 1 + ringSize) % ringSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						* (historyPoints[(historyIndex - 1 + ringSize) % ringSize][0] - historyPoints[(historyIndex - 2 + ringSize) % ringSize][0]);

				cornerPoints[pathIdxA][1] = historyPoints[(historyIndex - 2 + ringSize) % ringSize][1]
						+ (pathDistance[(pathIndex - 1 + pathSize) % pathSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						/ (historyDistance[(historyIndex - 1 + ringSize) % ringSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						* (historyPoints[(historyIndex - 1 + ringSize) % ringSize][1] - historyPoints[(historyIndex - 2 + ringSize) % ringSize][1]);

				// Distance from the older corrected path point to the corner; innovation row 0 is
				// that distance minus the reported length of the older segment. Example: path
				// point (0, 0) and corner (3, 4) give 5; with a reported length of 4.5 the
				// innovation is 0.5.
				cornerLength = (float) Math.sqrt(Math.pow(cornerPoints[pathIdxA][0] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][0], 2)
						+ Math.pow(cornerPoints[pathIdxA][1] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][1], 2));
				innovation.setEntry(0, 0, cornerLength - segmentLengths[(pathIndex - 2 + pathSize) % pathSize]);

				// Direction from the older path point to the corner, used below against the
				// bearings.
				cornerAngle = angleMath.wrapAngle((float) Math.atan2(cornerPoints[pathIdxA][1] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][1],
						cornerPoints[pathIdxA][0] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][0]));

				pathIdxA = (pathIdxA + 1) % 2;

				// pathFullFlag is set once both corner slots have been written.
				if (pathIdxA == 0) {
					pathFullFlag = 1;
				}

				// If both corners exist and the older one has no zero coordinate, the direction
				// and length between consecutive corners are used; otherwise the single-corner
				// values are used. A corner with x or y exactly 0 also takes that fallback.
				if (pathFullFlag == 1 && cornerPoints[(pathIdxA - 2 + 2) % 2][0] != 0 && cornerPoints[(pathIdxA - 2 + 2) % 2][1] != 0) {
					bearingHist2[bearingIdx2] = angleMath.wrapAngle((float) Math.atan2(cornerPoints[(pathIdxA - 1 + 2) % 2][1] - cornerPoints[(pathIdxA - 2 + 2) % 2][1],
							cornerPoints[(pathIdxA - 1 + 2) % 2][0] - cornerPoints[(pathIdxA - 2 + 2) % 2][0]));
					segmentDist = (float) Math.sqrt(Math.pow(cornerPoints[(pathIdxA - 1 + 2) % 2][0] - cornerPoints[(pathIdxA - 2 + 2) % 2][0], 2)
							+ Math.pow(cornerPoints[(pathIdxA - 1 + 2) % 2][1] - cornerPoints[(pathIdxA - 2 + 2) % 2][1], 2));
				} else {
					bearingHist2[bearingIdx2] = cornerAngle;
					segmentDist = cornerLength;
				}

				bearingIdx2 = (bearingIdx2 + 1) % 2;

				// pathReady is set once bearingHist2 has been filled twice after pathFullFlag.
				if (pathFullFlag == 1 && bearingIdx2 == 0) {
					pathReady = 1;
				}

				if (pathReady == 1) {
					// bearingDiffB is the turn between the two latest corner-to-corner directions.
					bearingDiffB = angleMath.wrapAngle((bearingHist2[(bearingIdx2 - 1 + 2) % 2] - bearingHist2[(bearingIdx2 - 2 + 2) % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				if (headingReady == 1) {
					// With all three headings stored, the bearing is the circular mean of the two
					// headings older than the newest one, found by atan2 of summed sines and
					// cosines; for example 170 and -170 degrees give 180, not 0. Before that, the
					// older segment heading is used. bearingOffset is added in both cases.
					bearingHistory[bearingIdx] = angleMath.wrapAngle((bearingOffset + (float) Math.atan2(
							Math.sin(headingHistory[(headingCount - 2 + pathSize + 1) % (pathSize + 1)])
									+ Math.sin(headingHistory[(headingCount - 3 + pathSize + 1) % (pathSize + 1)]),
							Math.cos(headingHistory[(headingCount - 2 + pathSize + 1) % (pathSize + 1)])
									+ Math.cos(headingHistory[(headingCount - 3 + pathSize + 1) % (pathSize + 1)])))
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				} else {
					bearingHistory[bearingIdx] = angleMath.wrapAngle((segmentHeadings[(pathIndex - 2 + pathSize) % pathSize] + bearingOffset)
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				bearingIdx = (bearingIdx + 1) % 2;

				// bearingReady is set once both bearing slots have been written.
				if (bearingIdx == 0) {
					bearingReady = 1;
				}

				if (bearingReady == 1) {
					// After the increment, bearingIdx % 2 is the older bearing slot. bearingDiffA
					// is the turn from the older to the newest bearing, and bearingDiffC is
					// cornerAngle measured against the older bearing.
					bearingDiffA = angleMath.wrapAngle((bearingHistory[(bearingIdx - 1 + 2) % 2] - bearingHistory[bearingIdx % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
					bearingDiffC = angleMath.wrapAngle((cornerAngle - bearingHistory[bearingIdx % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);

					// A turn above 30 degrees raises slowFlag, which blocks the last detection
					// clause below.
					if (Math.abs(bearingDiffA) > Constants.DEG_TO_RAD * 30f) {
						slowFlag = 1;
					}
				}

				// Innovation row 1 is cornerAngle minus the newest bearing, the heading error that
				// the filter receives.
				innovation.setEntry(1, 0, angleMath.wrapAngle(cornerAngle - bearingHistory[(bearingIdx - 1 + 2) % 2]));

				if (bearingReady == 1 && pathReady == 1) {
					steerCorrection = angleMath.gaussian(angleMath.wrapAngle((bearingDiffA - bearingDiffB) * Constants.RAD_TO_DEG % 360.0f
							* Constants.DEG_TO_RAD), 0, 0.4472136f);
					turnCorrection = angleMath.gaussian(angleMath.wrapAngle((bearingDiffA - bearingDiffC) * Constants.RAD_TO_DEG % 360.0f
							* Constants.DEG_TO_RAD), 0, 0.4472136f);
				} else {
					// Until both bearing rings are full, both corrections are 1, which passes the
					// steerCorrection < 0.5 and < 0.3 tests.
					turnCorrection = 1;
					steerCorrection = 1;
				}

				// Quality values of the newest fix, reused by the detection test, the noise
				// choice, sample rejection and the trace.
				sideLength = historyDy[(historyIndex - 1 + ringSize) % ringSize];
				rangeVal = historyRange[(historyIndex - 1 + ringSize) % ringSize];
				headingVal = historyHeading[(historyIndex - 1 + ringSize) % ringSize];

				// This case uses the thresholds 0.1, 3, 0.5 and 0.5. The two equality cases below
				// use 0.2, 4, 0.3 and 1, and do not test the 30-degree turn themselves.
				if (sideLength > 0.1 || rangeVal < 3 || (sideLength <= 0.1 && bearingReady == 1 && pathReady == 1
						&& steerCorrection < 0.5 && headingVal > 0.5 && slowFlag == 0)) {
					detectFlag = 1;
				} else {
					detectFlag = 0;
				}

				// An outlier in the previous call, or a detection now or in the previous fix,
				// gives 1e-6/1; other states with an offset give 1e-4/1e-4; without an offset the
				// pair is 1e-3/1e-5.
				if (bearingOffset != 0) {
					if (prevOutlier == 1) {
						processNoiseLow.setEntry(0, 0, 0.000001d);
						processNoiseLow.setEntry(1, 1, 0.000001d);
						processNoiseHigh.setEntry(0, 0, 1d);
						processNoiseHigh.setEntry(1, 1, 1d);
					} else if (detectFlag == 1 || lastDetect == 1) {
						processNoiseLow.setEntry(0, 0, 0.000001d);
						processNoiseLow.setEntry(1, 1, 0.000001d);
						processNoiseHigh.setEntry(0, 0, 1d);
						processNoiseHigh.setEntry(1, 1, 1d);
					} else if ((!(sideLength > 0.3) && !(headingVal > 2) || rangeVal != 3) && (sideLength > 0.1 || headingVal > 1)) {
						processNoiseLow.setEntry(0, 0, 0.0001);
						processNoiseLow.setEntry(1, 1, 0.0001);
						processNoiseHigh.setEntry(0, 0, 0.0001);
						processNoiseHigh.setEntry(1, 1, 0.0001);
					} else {
						processNoiseLow.setEntry(0, 0, 0.0001);
						processNoiseLow.setEntry(1, 1, 0.0001);
						processNoiseHigh.setEntry(0, 0, 0.0001);
						processNoiseHigh.setEntry(1, 1, 0.0001);
					}
				} else {
					processNoiseLow.setEntry(0, 0, 0.001);
					processNoiseLow.setEntry(1, 1, 0.001);
					processNoiseHigh.setEntry(0, 0, 0.00001);
					processNoiseHigh.setEntry(1, 1, 0.00001);
				}

				// Records the two history slots around this corner; cornerCount toggles between 0
				// and 1.
				stateMode = 1;
				cornerCount = (cornerCount + 1) % 2;
				cornerIndices2[cornerCount] = (historyIndex - 2 + ringSize) % ringSize;
				cornerIndices1[cornerCount] = (historyIndex - 1 + ringSize) % ringSize;
			}

			// segment end equals the older history sample
			if (historyDistance[(historyIndex - 2 + ringSize) % ringSize] == pathDistance[(pathIndex - 1 + pathSize) % pathSize]) {

				// The older sample matches the segment end exactly, so the fraction is 0 and the
				// corner is that sample (also when both samples share that value, where the
				// fraction would be 0 / 0).
				cornerPoints[pathIdxA][0] = historyPoints[(historyIndex - 2 + ringSize) % ringSize][0];

				cornerPoints[pathIdxA][1] = historyPoints[(historyIndex - 2 + ringSize) % ringSize][1];

				cornerLength = (float) Math.sqrt(Math.pow(cornerPoints[pathIdxA][0] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][0], 2)
						+ Math.pow(cornerPoints[pathIdxA][1] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][1], 2));

				innovation.setEntry(0, 0, cornerLength - segmentLengths[(pathIndex - 2 + pathSize) % pathSize]);

				// ramene les angles entre -PI et PI
				cornerAngle = angleMath.wrapAngle((float) Math.atan2(cornerPoints[pathIdxA][1] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][1],
						cornerPoints[pathIdxA][0] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][0]));

				pathIdxA = (pathIdxA + 1) % 2;

				if (pathIdxA == 0) {
					pathFullFlag = 1;
				}

				if (pathFullFlag == 1 && cornerPoints[(pathIdxA - 2 + 2) % 2][0] != 0 && cornerPoints[(pathIdxA - 2 + 2) % 2][1] != 0) {
					bearingHist2[bearingIdx2] = angleMath.wrapAngle((float) Math.atan2(cornerPoints[(pathIdxA - 1 + 2) % 2][1] - cornerPoints[(pathIdxA - 2 + 2) % 2][1],
							cornerPoints[(pathIdxA - 1 + 2) % 2][0] - cornerPoints[(pathIdxA - 2 + 2) % 2][0]));
					segmentDist = (float) Math.sqrt(Math.pow(cornerPoints[(pathIdxA - 1 + 2) % 2][0] - cornerPoints[(pathIdxA - 2 + 2) % 2][0], 2)
							+ Math.pow(cornerPoints[(pathIdxA - 1 + 2) % 2][1] - cornerPoints[(pathIdxA - 2 + 2) % 2][1], 2));
				} else {
					bearingHist2[bearingIdx2] = cornerAngle;
					segmentDist = cornerLength;
				}

				bearingIdx2 = (bearingIdx2 + 1) % 2;

				if (pathFullFlag == 1 && bearingIdx2 == 0) {
					pathReady = 1;
				}

				if (pathReady == 1) {
					bearingDiffB = angleMath.wrapAngle((bearingHist2[(bearingIdx2 - 1 + 2) % 2] - bearingHist2[(bearingIdx2 - 2 + 2) % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				if (headingReady == 1) {
					bearingHistory[bearingIdx] = angleMath.wrapAngle((bearingOffset + (float) Math.atan2(
							Math.sin(headingHistory[(headingCount - 2 + pathSize + 1) % (pathSize + 1)])
									+ Math.sin(headingHistory[(headingCount - 3 + pathSize + 1) % (pathSize + 1)]),
							Math.cos(headingHistory[(headingCount - 2 + pathSize + 1) % (pathSize + 1)])
									+ Math.cos(headingHistory[(headingCount - 3 + pathSize + 1) % (pathSize + 1)])))
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				} else {
					bearingHistory[bearingIdx] = angleMath.wrapAngle((segmentHeadings[(pathIndex - 2 + pathSize) % pathSize] + bearingOffset)
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				bearingIdx = (bearingIdx + 1) % 2;

				if (bearingIdx == 0) {
					bearingReady = 1;
				}

				// Unlike the strict-between case, no 30-degree check is made here; slowFlag keeps
				// the value left by the earlier case in this call, or the reset value 0.
				if (bearingReady == 1) {
					bearingDiffA = angleMath.wrapAngle((bearingHistory[(bearingIdx - 1 + 2) % 2] - bearingHistory[bearingIdx % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
					bearingDiffC = angleMath.wrapAngle((cornerAngle - bearingHistory[bearingIdx % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				innovation.setEntry(1, 0, angleMath.wrapAngle(cornerAngle - bearingHistory[(bearingIdx - 1 + 2) % 2]));

				if (bearingReady == 1 && pathReady == 1) {
					steerCorrection = angleMath.gaussian(angleMath.wrapAngle((bearingDiffA - bearingDiffB) * Constants.RAD_TO_DEG % 360.0f
							* Constants.DEG_TO_RAD), 0, 0.4472136f);
					turnCorrection = angleMath.gaussian(angleMath.wrapAngle((bearingDiffA - bearingDiffC) * Constants.RAD_TO_DEG % 360.0f
							* Constants.DEG_TO_RAD), 0, 0.4472136f);
				} else {
					turnCorrection = 1;
					steerCorrection = 1;
				}

				sideLength = historyDy[(historyIndex - 1 + ringSize) % ringSize];
				rangeVal = historyRange[(historyIndex - 1 + ringSize) % ringSize];
				headingVal = historyHeading[(historyIndex - 1 + ringSize) % ringSize];

				if (sideLength > 0.2 || rangeVal < 4 || (sideLength <= 0.2 && bearingReady == 1 && pathReady == 1
						&& steerCorrection < 0.3 && headingVal > 1 && slowFlag == 0)) {
					detectFlag = 1;
				} else {
					detectFlag = 0;
				}

				if (bearingOffset != 0) {
					if (prevOutlier == 1) {
						processNoiseLow.setEntry(0, 0, 0.000001d);
						processNoiseLow.setEntry(1, 1, 0.000001d);
						processNoiseHigh.setEntry(0, 0, 1d);
						processNoiseHigh.setEntry(1, 1, 1d);
					} else if (detectFlag == 1 || lastDetect == 1) {
						processNoiseLow.setEntry(0, 0, 0.000001d);
						processNoiseLow.setEntry(1, 1, 0.000001d);
						processNoiseHigh.setEntry(0, 0, 1d);
						processNoiseHigh.setEntry(1, 1, 1d);
					} else if ((!(sideLength > 0.3) && !(headingVal > 2) || rangeVal != 3) && (sideLength > 0.1 || headingVal > 1)) {
						processNoiseLow.setEntry(0, 0, 0.0001);
						processNoiseLow.setEntry(1, 1, 0.0001);
						processNoiseHigh.setEntry(0, 0, 0.0001);
						processNoiseHigh.setEntry(1, 1, 0.0001);
					} else {
						processNoiseLow.setEntry(0, 0, 0.0001);
						processNoiseLow.setEntry(1, 1, 0.0001);
						processNoiseHigh.setEntry(0, 0, 0.0001);
						processNoiseHigh.setEntry(1, 1, 0.0001);
					}
				} else {
					processNoiseLow.setEntry(0, 0, 0.001);
					processNoiseLow.setEntry(1, 1, 0.001);
					processNoiseHigh.setEntry(0, 0, 0.00001);
					processNoiseHigh.setEntry(1, 1, 0.00001);
				}

				stateMode = 1;
				cornerCount = (cornerCount + 1) % 2;
				cornerIndices2[cornerCount] = (historyIndex - 2 + ringSize) % ringSize;
				cornerIndices1[cornerCount] = (historyIndex - 1 + ringSize) % ringSize;
			}

			// segment end equals the newest history sample
			if (historyDistance[(historyIndex - 1 + ringSize) % ringSize] == pathDistance[(pathIndex - 1 + pathSize) % pathSize]) {

				// When the two history values differ, the fraction here is exactly 1, so the
				// corner is the newest fix.
				cornerPoints[pathIdxA][0] = historyPoints[(historyIndex - 2 + ringSize) % ringSize][0]
						+ (pathDistance[(pathIndex - 1 + pathSize) % pathSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						/ (historyDistance[(historyIndex - 1 + ringSize) % ringSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						* (historyPoints[(historyIndex - 1 + ringSize) % ringSize][0] - historyPoints[(historyIndex - 2 + ringSize) % ringSize][0]);

				cornerPoints[pathIdxA][1] = historyPoints[(historyIndex - 2 + ringSize) % ringSize][1]
						+ (pathDistance[(pathIndex - 1 + pathSize) % pathSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						/ (historyDistance[(historyIndex - 1 + ringSize) % ringSize] - historyDistance[(historyIndex - 2 + ringSize) % ringSize])
						* (historyPoints[(historyIndex - 1 + ringSize) % ringSize][1] - historyPoints[(historyIndex - 2 + ringSize) % ringSize][1]);

				cornerLength = (float) Math.sqrt(Math.pow(cornerPoints[pathIdxA][0] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][0], 2)
						+ Math.pow(cornerPoints[pathIdxA][1] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][1], 2));
				innovation.setEntry(0, 0, cornerLength - segmentLengths[(pathIndex - 2 + pathSize) % pathSize]);
				cornerAngle = angleMath.wrapAngle((float) Math.atan2(cornerPoints[pathIdxA][1] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][1],
						cornerPoints[pathIdxA][0] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][0]));

				pathIdxA = (pathIdxA + 1) % 2;

				if (pathIdxA == 0) {
					pathFullFlag = 1;
				}

				if (pathFullFlag == 1 && cornerPoints[(pathIdxA - 2 + 2) % 2][0] != 0 && cornerPoints[(pathIdxA - 2 + 2) % 2][1] != 0) {
					bearingHist2[bearingIdx2] = angleMath.wrapAngle((float) Math.atan2(cornerPoints[(pathIdxA - 1 + 2) % 2][1] - cornerPoints[(pathIdxA - 2 + 2) % 2][1],
							cornerPoints[(pathIdxA - 1 + 2) % 2][0] - cornerPoints[(pathIdxA - 2 + 2) % 2][0]));
					segmentDist = (float) Math.sqrt(Math.pow(cornerPoints[(pathIdxA - 1 + 2) % 2][0] - cornerPoints[(pathIdxA - 2 + 2) % 2][0], 2)
							+ Math.pow(cornerPoints[(pathIdxA - 1 + 2) % 2][1] - cornerPoints[(pathIdxA - 2 + 2) % 2][1], 2));
				} else {
					bearingHist2[bearingIdx2] = cornerAngle;
					segmentDist = cornerLength;
				}

				bearingIdx2 = (bearingIdx2 + 1) % 2;

				if (pathFullFlag == 1 && bearingIdx2 == 0) {
					pathReady = 1;
				}

				if (pathReady == 1) {
					bearingDiffB = angleMath.wrapAngle((bearingHist2[(bearingIdx2 - 1 + 2) % 2] - bearingHist2[(bearingIdx2 - 2 + 2) % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				if (headingReady == 1) {
					bearingHistory[bearingIdx] = angleMath.wrapAngle((bearingOffset + (float) Math.atan2(
							Math.sin(headingHistory[(headingCount - 2 + pathSize + 1) % (pathSize + 1)])
									+ Math.sin(headingHistory[(headingCount - 3 + pathSize + 1) % (pathSize + 1)]),
							Math.cos(headingHistory[(headingCount - 2 + pathSize + 1) % (pathSize + 1)])
									+ Math.cos(headingHistory[(headingCount - 3 + pathSize + 1) % (pathSize + 1)])))
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				} else {
					bearingHistory[bearingIdx] = angleMath.wrapAngle((segmentHeadings[(pathIndex - 2 + pathSize) % pathSize] + bearingOffset)
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				bearingIdx = (bearingIdx + 1) % 2;

				if (bearingIdx == 0) {
					bearingReady = 1;
				}

				if (bearingReady == 1) {
					bearingDiffA = angleMath.wrapAngle((bearingHistory[(bearingIdx - 1 + 2) % 2] - bearingHistory[bearingIdx % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
					bearingDiffC = angleMath.wrapAngle((cornerAngle - bearingHistory[bearingIdx % 2])
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);
				}

				innovation.setEntry(1, 0, angleMath.wrapAngle(cornerAngle - bearingHistory[(bearingIdx - 1 + 2) % 2]));

				if (bearingReady == 1 && pathReady == 1) {
					steerCorrection = angleMath.gaussian(angleMath.wrapAngle((bearingDiffA - bearingDiffB) * Constants.RAD_TO_DEG % 360.0f
							* Constants.DEG_TO_RAD), 0, 0.4472136f);
					turnCorrection = angleMath.gaussian(angleMath.wrapAngle((bearingDiffA - bearingDiffC) * Constants.RAD_TO_DEG % 360.0f
							* Constants.DEG_TO_RAD), 0, 0.4472136f);
				} else {
					turnCorrection = 1;
					steerCorrection = 1;
				}

				sideLength = historyDy[(historyIndex - 1 + ringSize) % ringSize];
				rangeVal = historyRange[(historyIndex - 1 + ringSize) % ringSize];
				headingVal = historyHeading[(historyIndex - 1 + ringSize) % ringSize];

				if (sideLength > 0.2 || rangeVal < 4 || (sideLength <= 0.2 && bearingReady == 1 && pathReady == 1
						&& steerCorrection < 0.3 && headingVal > 1 && slowFlag == 0)) {
					detectFlag = 1;
				} else {
					detectFlag = 0;
				}

				if (bearingOffset != 0) {
					if (prevOutlier == 1) {
						processNoiseLow.setEntry(0, 0, 0.000001);
						processNoiseLow.setEntry(1, 1, 0.000001);
						processNoiseHigh.setEntry(0, 0, 1d);
						processNoiseHigh.setEntry(1, 1, 1d);
					} else if (detectFlag == 1 || lastDetect == 1) {
						processNoiseLow.setEntry(0, 0, 0.000001);
						processNoiseLow.setEntry(1, 1, 0.000001);
						processNoiseHigh.setEntry(0, 0, 1d);
						processNoiseHigh.setEntry(1, 1, 1d);
					} else if ((!(sideLength > 0.3) && !(headingVal > 2) || rangeVal != 3) && (sideLength > 0.1 || headingVal > 1)) {
						processNoiseLow.setEntry(0, 0, 0.0001);
						processNoiseLow.setEntry(1, 1, 0.0001);
						processNoiseHigh.setEntry(0, 0, 0.0001);
						processNoiseHigh.setEntry(1, 1, 0.0001);
					} else {
						processNoiseLow.setEntry(0, 0, 0.0001);
						processNoiseLow.setEntry(1, 1, 0.0001);
						processNoiseHigh.setEntry(0, 0, 0.0001);
						processNoiseHigh.setEntry(1, 1, 0.0001);
					}
				} else {
					processNoiseLow.setEntry(0, 0, 0.001);
					processNoiseLow.setEntry(1, 1, 0.001);
					processNoiseHigh.setEntry(0, 0, 0.00001);
					processNoiseHigh.setEntry(1, 1, 0.00001);
				}

				stateMode = 1;
				cornerCount = (cornerCount + 1) % 2;
				cornerIndices2[cornerCount] = (historyIndex - 2 + ringSize) % ringSize;
				cornerIndices1[cornerCount] = (historyIndex - 1 + ringSize) % ringSize;
			}
		}

		// Between filter updates, a small move (x step under 1 or y step under 2) with detection
		// off in this fix or the previous one counts up cornerCounter. On the 4th to 7th such
		// calls since the last update, both path slots and the anchor outputs snap to the newest
		// fix; after that the counter stays at 7 until an update resets it.
		if (updateFlag == 0 && cornerCounter <= 6 && (posX != prevX || posY != prevY) && (detectFlag == 0 || lastDetect == 0)
				&& (Math.abs(posX - prevX) < 1 || Math.abs(posY - prevY) < 2)) {

			if (cornerCounter >= 3) {
				lastX = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				lastY = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];
				prevPtX = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				prevPtY = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];

				pathPoints[(pathIndex - 1 + pathSize) % pathSize][0] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][1] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];
				pathPoints[(pathIndex - 2 + pathSize) % pathSize][0] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				pathPoints[(pathIndex - 2 + pathSize) % pathSize][1] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];

				rotStep2All[0][0] = lastX;
				rotStep2All[1][0] = lastY;
				rotStep2All[0][5] = prevPtX;
				rotStep2All[1][5] = prevPtY;
				rotStep2All[0][2] = prevStatus[0];
			}

			cornerCounter++;
		}

		if (updateFlag == 1) {

			// Any filter update restarts the re-anchoring count.
			cornerCounter = 0;

			// The measurement noise is reset to the identity for every update.
			measurementNoise.setEntry(1, 1, 1.0);
			measurementNoise.setEntry(0, 0, 1.0);

			// Updates without a corner use the noise pair 1e-5/1, overriding anything set earlier
			// in this call.
			if (stateMode == 0) {
				processNoiseLow.setEntry(0, 0, 0.00001d);
				processNoiseLow.setEntry(1, 1, 0.00001d);
				processNoiseHigh.setEntry(0, 0, 1d);
				processNoiseHigh.setEntry(1, 1, 1d);

				if (bearingOffset != 0) {
					tickB++;

					// The third mode-0 update since the last new fix marks an outlier. prevOutlier
					// then forces the 1e-6/1 pair at the next corner.
					if (tickB == 3) {
						outlierFlag = 1;
						tickB = 0;
						detectFlag = 0;
					}
				}
			}

			// ==========================
			// Kalman filter calculations
			// ==========================

			kalman.update(measurementMatrix, processCov, innovation, stateCov, measurementNoise, processNoiseLow, processNoiseHigh);

			// prevDistance keeps the previous update's corrected length.
			prevDistance = lastDistance;

			// Corrected length is the older segment's reported length plus entry (0, 0) of
			// kalman.getState(); for example, 2.0 + 0.1 gives 2.1.
			lastDistance = (float) (segmentLengths[(pathIndex - 2 + pathSize) % pathSize] + kalman.getState().getEntry(0, 0));

			float baseHeading;
			// Without an offset, a corner update uses the circular-mean bearing; every other case
			// uses the older segment heading. The offset and the filter's angle entry are added
			// next.
			if (stateMode == 1 && bearingOffset == 0) {
				baseHeading = bearingHistory[(bearingIdx - 1 + 2) % 2];
			} else {
				baseHeading = segmentHeadings[(pathIndex - 2 + pathSize) % pathSize];
			}
			bearing = angleMath.wrapAngle((float) ((baseHeading + bearingOffset + kalman.getState().getEntry(1, 0))
					* Constants.RAD_TO_DEG % 360.0 * Constants.DEG_TO_RAD));

			// Places the newest path point. Without an offset it copies the raw fix. With an
			// offset it dead-reckons from the older path point: for example, (1, 2) with length 2
			// and bearing pi/2 gives (1, 4).
			if (stateMode == 0 && bearingOffset == 0) {
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][0] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][1] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];

				lastX = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				lastY = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];
			}

			if (stateMode == 0 && bearingOffset != 0) {
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][0] = (float) (pathPoints[(pathIndex - 2 + pathSize) % pathSize][0] + lastDistance * Math.cos(bearing));
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][1] = (float) (pathPoints[(pathIndex - 2 + pathSize) % pathSize][1] + lastDistance * Math.sin(bearing));

				lastX = pathPoints[(pathIndex - 1 + pathSize) % pathSize][0];
				lastY = pathPoints[(pathIndex - 1 + pathSize) % pathSize][1];
			}

			if (stateMode == 1 && bearingOffset != 0) {
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][0] = (float) (pathPoints[(pathIndex - 2 + pathSize) % pathSize][0] + lastDistance * Math.cos(bearing));
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][1] = (float) (pathPoints[(pathIndex - 2 + pathSize) % pathSize][1] + lastDistance * Math.sin(bearing));

				lastX = pathPoints[(pathIndex - 1 + pathSize) % pathSize][0];
				lastY = pathPoints[(pathIndex - 1 + pathSize) % pathSize][1];
			}

			if (stateMode == 1 && bearingOffset == 0) {
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][0] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				pathPoints[(pathIndex - 1 + pathSize) % pathSize][1] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];

				lastX = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
				lastY = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];
			}

			// low-pass filter the output position
			for (int i = 0; i <= 2; i++) {
				rawX[rotIdx] = lastX;
				filteredX[rotIdx] = kc[0] * rawX[rotIdx] + kc[1] * rawX[(rotIdx + 3 - 1) % 3] + kc[2] * rawX[(rotIdx + 3 - 2) % 3]
						- ic[1] * filteredX[(rotIdx + 3 - 1) % 3] - ic[2] * filteredX[(rotIdx + 3 - 2) % 3];
				lastFilteredX = filteredX[rotIdx];
				rawY[rotIdx] = lastY;
				filteredY[rotIdx] = kc[0] * rawY[rotIdx] + kc[1] * rawY[(rotIdx + 3 - 1) % 3] + kc[2] * rawY[(rotIdx + 3 - 2) % 3]
						- ic[1] * filteredY[(rotIdx + 3 - 1) % 3] - ic[2] * filteredY[(rotIdx + 3 - 2) % 3];
				lastFilteredY = filteredY[rotIdx];
				rotIdx = (rotIdx + 1) % 3;
			}

			// On a corner, the fixes between the previous and current corner are moved onto the
			// corrected segment by their position between the two segment ends. Example: ends at
			// 10 and 20 with points (0, 0) and (10, 0) put a fix at 15 on (5, 0).
			if (stateMode == 1 && historyDistance[(historyIndex - 2 + ringSize) % ringSize] > pathDistance[(pathIndex - 2 + pathSize) % pathSize]) {

				// Both bounds are history slots (0 or 1); if the start exceeds the end, no fix is
				// re-projected.
				for (int i = (int) cornerIndices1[(cornerCount - 1 + 2) % 2]; i <= cornerIndices2[cornerCount]; i++) {

					historyPointsAlt[i][0] = (historyDistance[i] - pathDistance[(pathIndex - 2 + pathSize) % pathSize])
							/ (pathDistance[(pathIndex - 1 + pathSize) % pathSize] - pathDistance[(pathIndex - 2 + pathSize) % pathSize])
							* (pathPoints[(pathIndex - 1 + pathSize) % pathSize][0] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][0])
							+ pathPoints[(pathIndex - 2 + pathSize) % pathSize][0];

					historyPointsAlt[i][1] = (historyDistance[i] - pathDistance[(pathIndex - 2 + pathSize) % pathSize])
							/ (pathDistance[(pathIndex - 1 + pathSize) % pathSize] - pathDistance[(pathIndex - 2 + pathSize) % pathSize])
							* (pathPoints[(pathIndex - 1 + pathSize) % pathSize][1] - pathPoints[(pathIndex - 2 + pathSize) % pathSize][1])
							+ pathPoints[(pathIndex - 2 + pathSize) % pathSize][1];

					if (historyDistance[i] - pathDistance[(pathIndex - 2 + pathSize) % pathSize] < 0) {
						stateFlag = 1;
					}
				}
			}

			// Dead reckoning from raw lengths and headings with no offset and no filter
			// correction; this is the reference track that the offset fit compares against.
			velocityPoints[(pathIndex - 1 + pathSize) % pathSize][0] = (float) (velocityPoints[(pathIndex - 2 + pathSize) % pathSize][0]
					+ segmentLengths[(pathIndex - 2 + pathSize) % pathSize] * Math.cos(segmentHeadings[(pathIndex - 2 + pathSize) % pathSize]));

			velocityPoints[(pathIndex - 1 + pathSize) % pathSize][1] = (float) (velocityPoints[(pathIndex - 2 + pathSize) % pathSize][1]
					+ segmentLengths[(pathIndex - 2 + pathSize) % pathSize] * Math.sin(segmentHeadings[(pathIndex - 2 + pathSize) % pathSize]));

			// Once the lock is complete, estimates are dead-reckoned with the raw length and the
			// offset-corrected heading. Otherwise only the older estimate slot is copied from the
			// older path point, and the newest slot keeps its last value.
			if (lockedFlag == 1 && lockCount == 3) {
				estimatePoints[(pathIndex - 1 + pathSize) % pathSize][0] = (float) (estimatePoints[(pathIndex - 2 + pathSize) % pathSize][0]
						+ segmentLengths[(pathIndex - 2 + pathSize) % pathSize]
						* Math.cos(angleMath.wrapAngle((segmentHeadings[(pathIndex - 2 + pathSize) % pathSize] + bearingOffset)
								* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD)));
				estimatePoints[(pathIndex - 1 + pathSize) % pathSize][1] = (float) (estimatePoints[(pathIndex - 2 + pathSize) % pathSize][1]
						+ segmentLengths[(pathIndex - 2 + pathSize) % pathSize]
						* Math.sin(angleMath.wrapAngle((segmentHeadings[(pathIndex - 2 + pathSize) % pathSize] + bearingOffset)
								* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD)));
			} else {
				estimatePoints[(pathIndex - 2 + pathSize) % pathSize][0] = pathPoints[(pathIndex - 2 + pathSize) % pathSize][0];
				estimatePoints[(pathIndex - 2 + pathSize) % pathSize][1] = pathPoints[(pathIndex - 2 + pathSize) % pathSize][1];
			}

			// The fields are ordered as velocity, estimate, anchor and raw fix coordinates,
			// followed by the offset, quality values, corrections, mode, turns, bearings, flags,
			// and the filter's angle state and angle innovation in degrees.
			String line = velocityPoints[(pathIndex - 2 + pathSize) % pathSize][0] + ";" + velocityPoints[(pathIndex - 2 + pathSize) % pathSize][1] + ";"
					+ estimatePoints[(pathIndex - 1 + pathSize) % pathSize][0] + ";" + estimatePoints[(pathIndex - 1 + pathSize) % pathSize][1] + ";"
					+ lastX + ";" + lastY + ";" + historyPoints[(historyIndex - 1 + ringSize) % ringSize][0] + ";"
					+ historyPoints[(historyIndex - 1 + ringSize) % ringSize][1] + ";" + bearingOffset + ";" + rangeVal + ";" + sideLength + ";"
					+ headingVal + ";" + steerCorrection + ";" + stateMode + ";" + bearingDiffA + ";" + bearingDiffB + ";" + bearingDiffC + ";"
					+ bearingHistory[bearingIdx] + ";" + bearingHist2[(bearingIdx2 - 1 + 2) % 2] + ";" + detectFlag + ";" + outlierFlag + ";"
					+ kalman.getState().getEntry(1, 0) * Constants.RAD_TO_DEG + ";" + innovation.getEntry(1, 0) * Constants.RAD_TO_DEG + "\n";
			traceLines.add(line);

			if (stateMode == 1) {

				// Each corner adds the older corrected path point and the matching dead-reckoned
				// point at the same buffer index.
				sampleReady = 1;

				sampleBufX[sampleIndex][0] = pathPoints[(pathIndex - 2 + pathSize) % pathSize][0];
				sampleBufX[sampleIndex][1] = pathPoints[(pathIndex - 2 + pathSize) % pathSize][1];
				// ajout bruit sur la derniere valeur
				noiseSample = (float) (random.nextGaussian() * Math.sqrt(noiseVariance) + noiseMean);
				sampleBufX[sampleIndex][2] = sampleBufX[sampleIndex][2] + noiseSample;

				sampleBufY[sampleIndex][0] = velocityPoints[(pathIndex - 2 + pathSize) % pathSize][0];
				sampleBufY[sampleIndex][1] = velocityPoints[(pathIndex - 2 + pathSize) % pathSize][1];
				noiseSample = (float) (random.nextGaussian() * Math.sqrt(noiseVariance) + noiseMean);
				sampleBufY[sampleIndex][2] = sampleBufY[sampleIndex][2] + noiseSample;

				sampleTimes[sampleIndex] = pathDistance[(pathIndex - 1 + pathSize) % pathSize];
				sampleDists[sampleIndex] = segmentDist;

				// sampleFill stops growing at sampleCount. After that, every accepted corner runs
				// a new fit over the latest ten samples.
				if (sampleFill <= (sampleCount - 1)) {
					sampleFill++;
				}

				sampleIndex = (sampleIndex + 1) % sampleCount;

				// A corner spacing above 1.5 empties the buffer but keeps the write position; the
				// samples are then collected again.
				if (sampleDists[(sampleIndex - 1 + sampleCount) % sampleCount] > 1.5) {
					sampleFill = 0;
					sampleReady = 0;
					resetFlag = 1;
				} else if (bearingReady == 1 && pathReady == 1 && (sampleDists[(sampleIndex - 1 + sampleCount) % sampleCount] < 0.1
						|| sideLength > 0.2 || steerCorrection < 0.3 || rangeVal < 3 || headingVal > 1)) {
					// A poor corner, judged by spacing, detection values or steerCorrection, is
					// withdrawn by stepping the index back, so the next sample overwrites it.
					sampleIndex = (sampleIndex - 1 + sampleCount) % sampleCount;
					sampleFill--;
					sampleReady = 0;
					resetFlag = 1;
				} else if (sampleFill > 1 && sampleTimes[(sampleIndex - 1 + sampleCount) % sampleCount]
						- sampleTimes[(sampleIndex - 2 + sampleCount) % sampleCount] > 1500) {
					// A gap of more than 1500 in segment-end values keeps only the newest sample.
					sampleFill = 1;
					sampleReady = 0;
					resetFlag = 1;
				}
			}

			// buffer full: fit lines in three frames to estimate the bearing offset
			if (sampleFill == sampleCount && sampleReady == 1) {

				// Clearing sampleReady makes each fit need a new accepted corner.
				sampleReady = 0;
				resetFlag = 0;

				// The regressions are cleared so that each fit sees only the current ten samples.
				filterX.clear();
				filterY.clear();
				filterRotX.clear();
				filterRotY.clear();
				filterPerpX.clear();
				filterPerpY.clear();

				// Starting at sampleIndex, which is the oldest slot in a full ring, puts the
				// samples in time order.
				for (int i = 0; i < sampleCount; i++) {
					trajectoryX[i][0] = sampleBufX[(sampleIndex + i) % sampleCount][0];
					trajectoryX[i][1] = sampleBufX[(sampleIndex + i) % sampleCount][1];
					trajectoryX[i][2] = sampleBufX[(sampleIndex + i) % sampleCount][2];

					trajectoryY[i][0] = sampleBufY[(sampleIndex + i) % sampleCount][0];
					trajectoryY[i][1] = sampleBufY[(sampleIndex + i) % sampleCount][1];
					trajectoryY[i][2] = sampleBufY[(sampleIndex + i) % sampleCount][2];

					// Fitting column 1 against column 0 gives an unbounded slope when a track runs
					// along column 1. The 45-degree and quarter-turn frames give the same points
					// finite slopes.
					rotatedX[i][0] = trajectoryX[i][0] * 0.70710678 + trajectoryX[i][1] * 0.70710678;
					rotatedX[i][1] = trajectoryX[i][0] * -0.70710678 + trajectoryX[i][1] * 0.70710678;
					rotatedY[i][0] = trajectoryY[i][0] * 0.70710678 + trajectoryY[i][1] * 0.70710678;
					rotatedY[i][1] = trajectoryY[i][0] * -0.70710678 + trajectoryY[i][1] * 0.70710678;

					perpX[i][0] = trajectoryX[i][1];
					perpX[i][1] = -trajectoryX[i][0];
					perpY[i][0] = trajectoryY[i][1];
					perpY[i][1] = -trajectoryY[i][0];

					// Each accumulator receives (column 0, column 1) of one frame. Below, the
					// slope multiplies column 0 and the intercept is added to it.
					filterX.addData(trajectoryX[i][0], trajectoryX[i][1]);
					filterY.addData(trajectoryY[i][0], trajectoryY[i][1]);
					filterRotX.addData(rotatedX[i][0], rotatedX[i][1]);
					filterRotY.addData(rotatedY[i][0], rotatedY[i][1]);
					filterPerpX.addData(perpX[i][0], perpX[i][1]);
					filterPerpY.addData(perpY[i][0], perpY[i][1]);
				}

				// SimpleRegression fits column 1 as intercept plus slope times column 0.
				scaleX = (float) filterX.getSlope();
				scaleY = (float) filterY.getSlope();
				offsetX = (float) filterX.getIntercept();
				offsetY = (float) filterY.getIntercept();
				rotScaleX = (float) filterRotX.getSlope();
				rotScaleY = (float) filterRotY.getSlope();
				rotOffsetX = (float) filterRotX.getIntercept();
				rotOffsetY = (float) filterRotY.getIntercept();
				perpScaleX = (float) filterPerpX.getSlope();
				perpScaleY = (float) filterPerpY.getSlope();
				perpOffsetX = (float) filterPerpX.getIntercept();
				perpOffsetY = (float) filterPerpY.getIntercept();

				errorX = 0;
				errorY = 0;

				// Each aligned value is the fitted line evaluated at the sample's column 0. Only
				// the unturned frame adds to the residual sums.
				for (int i = 0; i < sampleCount; i++) {
					alignedX[i] = (float) (trajectoryX[i][0] * scaleX + offsetX);
					alignedY[i] = (float) (trajectoryY[i][0] * scaleY + offsetY);
					alignedRotX[i] = (float) (rotatedX[i][0] * rotScaleX + rotOffsetX);
					alignedRotY[i] = (float) (rotatedY[i][0] * rotScaleY + rotOffsetY);
					alignedPerpX[i] = (float) (perpX[i][0] * perpScaleX + perpOffsetX);
					alignedPerpY[i] = (float) (perpY[i][0] * perpScaleY + perpOffsetY);

					errorX = (float) (Math.abs(alignedX[i] - trajectoryX[i][1]) + errorX);
					errorY = (float) (Math.abs(alignedY[i] - trajectoryY[i][1]) + errorY);
				}

				// A NaN error sum, for example from a fit that failed, fails this comparison, so
				// the offset is left unchanged.
				if (errorX + errorY < 100) {

					// Direction of the fitted dead-reckoned track from its first to its last
					// sample, minus the direction of the fitted corrected track, in the same
					// frame. Each frame gives this angle and the same angle turned by half a turn,
					// which makes six candidates.
					angleDiffA = angleMath.wrapAngle((float) (Math.atan2(alignedY[sampleCount - 1] - alignedY[0], trajectoryY[sampleCount - 1][0] - trajectoryY[0][0])
							- Math.atan2(alignedX[sampleCount - 1] - alignedX[0], trajectoryX[sampleCount - 1][0] - trajectoryX[0][0]))
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);

					angleDiffB = angleMath.wrapAngle((angleDiffA + Constants.PI) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);

					angleDiffC = angleMath.wrapAngle((float) (Math.atan2(alignedRotY[sampleCount - 1] - alignedRotY[0], rotatedY[sampleCount - 1][0] - rotatedY[0][0])
							- Math.atan2(alignedRotX[sampleCount - 1] - alignedRotX[0], rotatedX[sampleCount - 1][0] - rotatedX[0][0]))
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);

					angleDiffD = angleMath.wrapAngle((angleDiffC + Constants.PI) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);

					angleDiffE = angleMath.wrapAngle((float) (Math.atan2(alignedPerpY[sampleCount - 1] - alignedPerpY[0], perpY[sampleCount - 1][0] - perpY[0][0])
							- Math.atan2(alignedPerpX[sampleCount - 1] - alignedPerpX[0], perpX[sampleCount - 1][0] - perpX[0][0]))
							* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);

					angleDiffF = angleMath.wrapAngle((angleDiffE + Constants.PI) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD);

					sumSin = 0;
					sumCos = 0;

					// Per-step direction differences between the two tracks, in degrees; for
					// example, a step of the dead-reckoned track at 30 degrees against a corrected
					// step at 10 gives 20.
					for (int i = 0; i < sampleCount - 1; i++) {
						pathAngles[i] = (float) Math.atan2(trajectoryX[i + 1][1] - trajectoryX[i][1], trajectoryX[i + 1][0] - trajectoryX[i][0]);
						sampleAngles[i] = (float) Math.atan2(trajectoryY[i + 1][1] - trajectoryY[i][1], trajectoryY[i + 1][0] - trajectoryY[i][0]);
						relAngles[i] = angleMath.wrapAngle((sampleAngles[i] - pathAngles[i]) * Constants.RAD_TO_DEG % 360f
								* Constants.DEG_TO_RAD) * Constants.RAD_TO_DEG;
						sumSin = (float) (Math.sin(relAngles[i] * Constants.DEG_TO_RAD) + sumSin);
						sumCos = (float) (Math.cos(relAngles[i] * Constants.DEG_TO_RAD) + sumCos);
					}

					// Circular mean of all nine step differences, used only to rank how far each
					// step deviates.
					meanAngle = (float) Math.atan2(sumSin, sumCos);

					for (int j = 0; j < sampleCount - 1; j++) {
						sortedAbsDiffs[j] = Math.abs(angleMath.wrapAngle((relAngles[j] * Constants.DEG_TO_RAD - meanAngle)
								* Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD));
						absDiffs[j] = sortedAbsDiffs[j];
					}

					// Ascending sort. The nested loop below then finds, for each rank, the step
					// index with that deviation.
					Arrays.sort(sortedAbsDiffs);

					for (int j = 0; j < sampleCount - 1; j++) {
						for (int k = 0; k < sampleCount - 1; k++) {
							if (sortedAbsDiffs[j] == absDiffs[k]) {
								sortIndex[j] = k;
							}
						}
					}

					// circular mean without the two largest deviations
					sumSin = 0;
					sumCos = 0;
					// Sums the seven steps that deviate least out of the nine.
					for (int j = 0; j < (sampleCount - 1 - 2); j++) {
						sumSin = (float) (Math.sin(relAngles[sortIndex[j]] * Constants.DEG_TO_RAD) + sumSin);
						sumCos = (float) (Math.cos(relAngles[sortIndex[j]] * Constants.DEG_TO_RAD) + sumCos);
					}

					// Captured before this fit can change bearingOffsetCopy, so the lock can
					// restore the earlier value.
					lockedBearing = bearingOffsetCopy;

					circularMean = (float) Math.atan2(sumSin, sumCos);

					angleDiffs[0] = Math.abs(angleMath.wrapAngle((angleDiffA - circularMean) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD));
					angleDiffs[1] = Math.abs(angleMath.wrapAngle((angleDiffB - circularMean) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD));
					angleDiffs[2] = Math.abs(angleMath.wrapAngle((angleDiffE - circularMean) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD));
					angleDiffs[3] = Math.abs(angleMath.wrapAngle((angleDiffF - circularMean) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD));
					angleDiffs[4] = Math.abs(angleMath.wrapAngle((angleDiffC - circularMean) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD));
					angleDiffs[5] = Math.abs(angleMath.wrapAngle((angleDiffD - circularMean) * Constants.RAD_TO_DEG % 360f * Constants.DEG_TO_RAD));

					angleDiffsCopy[0] = angleDiffs[0];
					angleDiffsCopy[1] = angleDiffs[1];
					angleDiffsCopy[2] = angleDiffs[2];
					angleDiffsCopy[3] = angleDiffs[3];
					angleDiffsCopy[4] = angleDiffs[4];
					angleDiffsCopy[5] = angleDiffs[5];

					Arrays.sort(angleDiffs);

					// Smallest distance to the trimmed mean. Later tests overwrite earlier ones,
					// so on a tie the last matching candidate in the order A, B, E, F, C, D wins.
					minDiff = angleDiffs[0];

					if (minDiff == angleDiffsCopy[0]) {
						// Uses the negated candidate, so adding bearingOffset to a raw heading
						// turns the dead-reckoned direction toward the corrected one. Example: if
						// candidate A is 0.21 and the trimmed mean is 0.20, A is closest and the
						// offset becomes -0.21.
						bearingOffset = -angleDiffA;
					}

					if (minDiff == angleDiffsCopy[1]) {
						bearingOffset = -angleDiffB;
					}

					if (minDiff == angleDiffsCopy[2]) {
						bearingOffset = -angleDiffE;
					}

					if (minDiff == angleDiffsCopy[3]) {
						bearingOffset = -angleDiffF;
					}

					if (minDiff == angleDiffsCopy[4]) {
						bearingOffset = -angleDiffC;
					}

					if (minDiff == angleDiffsCopy[5]) {
						bearingOffset = -angleDiffD;
					}

					bearingOffsetCopy = bearingOffset;

					// Counts the fits after the lock was taken, up to 3.
					if (lockCount <= 2 && lockedFlag == 1) {
						lockCount++;
					}

					// From the third fit after locking onward, the copy is held at its earlier
					// value.
					if (lockedFlag == 1 && lockCount == 3) {
						bearingOffsetCopy = lockedBearing;
					}
				}

				// Also runs when the fit was rejected, so a non-zero copy from before still sets
				// the lock.
				if (bearingOffsetCopy != 0) {
					lockedFlag = 1;
				}
			}
		}

		// Saved at the end, so the next call detects new fixes and new segments against this
		// call's input.
		prevX = posX;
		prevY = posY;
		prevHeading = heading;
		prevRange = range;

		// Clears the one-shot request raised at this call's new fix.
		pendingFlagA = 0;

		// The next segment report and re-anchoring take this fix as the previous point.
		prevPtX = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
		prevPtY = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];

		// The next call's detection and noise choices use these as last call's detection and
		// outlier state.
		lastDetect = detectFlag;
		prevOutlier = outlierFlag;
		prevMode = stateMode;

		// Row 1 is the newest slot and row 0 the older one, which with two slots is historyIndex.
		// rotPoints carries re-projected fixes and rotStepAll carries raw fixes.
		rotPoints[1][0] = historyPointsAlt[(historyIndex - 1 + ringSize) % ringSize][0];
		rotPoints[1][1] = historyPointsAlt[(historyIndex - 1 + ringSize) % ringSize][1];
		rotPoints[0][0] = historyPointsAlt[historyIndex][0];
		rotPoints[0][1] = historyPointsAlt[historyIndex][1];

		rotStepAll[1][0] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][0];
		rotStepAll[1][1] = historyPoints[(historyIndex - 1 + ringSize) % ringSize][1];
		rotStepAll[0][0] = historyPoints[historyIndex][0];
		rotStepAll[0][1] = historyPoints[historyIndex][1];
	}

	/**
	 * Like getEstimateX, reads slot 0, which alternates between the newest and the older estimate.
	 */
	public double getEstimateY() {
		return estimatePoints[0][1];
	}

	/**
	 * Only sets a flag; the lock state is cleared at the start of the next update.
	 */
	public void requestReset() {
		resetRequested = true;
	}

}
