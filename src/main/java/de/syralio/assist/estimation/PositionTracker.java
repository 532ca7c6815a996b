/*
 * Fuses position fixes with motion-sensor samples in a shared 15-slot state array and publishes
 * two derived anchor positions. Position updates fill the time and x/y slots and set updateFlag,
 * while sensor batches fill slots 3–11 and set sampleReady. Both paths then call process, which
 * waits on three warm-up detectors before passing the state to the ImuSmoother and reporting its
 * outputs through the callback. Every process call ends by clearing both flags, so each pass sees
 * only what arrived since the pass before. When logging is on, each pass appends one
 * semicolon-separated row.
 */
package de.syralio.assist.estimation;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;
import de.syralio.assist.utils.SyralioLogger;

public class PositionTracker {
    
    int stateSize = 5;
    int rowCount = 2;
    /**
     * These three buffers go to solver.update on each gated pass, and process reads
     * matrixBuffer[0][0] and [1][0] as the first anchor's x and y.
     */
    float[][] windowX = new float[stateSize][2];
    float[][] windowY = new float[stateSize][2];
    float[][] matrixBuffer = new float[rowCount][8];
    
    private int updateFlag;
    private int sampleReady;
    private float[][] identity;
    
    private float[] offset;
    private float offsetX;
    private float offsetY;
    
    private FusionManager.PositionCallback callback;
    double lastTime;
    double altitude;
    double sigma;
    
    double losLength;
    double latestTimeStamp;
    /**
     * Slots: 0 time, 1–2 x and y, 3–5 sample vector 1, 6–8 vector 2, 9–11 vector 0, 12 position
     * time, 13 heading value, 14 sigma.
     */
    double[] state = new double[15];
    
    int iterations = 3, threshold = 50, dimension = 6;
    
    KalmanFilter filter = new KalmanFilter();
    
    SmoothingFilter smoother;
    
    SyralioLogger logger;

    private boolean logging;
    private boolean active;
    MathUtils mathUtils;
    Sampler sampler;
    PathTracker locator;
    ImuSmoother solver;
    int headingReady;
    StationarityDetector stabilizer;
    double imuX, imuY, imuZ;
    GravityEstimator detectorA;
    BiasEstimator detectorB;
    int detectedA, detectedB;
    private de.syralio.assist.sensor.motion.SensorCollector.SampleListener listener;
    
    long lastSampleTime = 0;
    
    private boolean started;
    PositionImpl origin;
    PositionImpl anchorA;
    PositionImpl anchorB;
        
    public PositionTracker(FusionManager.PositionCallback _callback){
        smoother = new SmoothingFilter();
        mathUtils = new MathUtils();
        sampler = new Sampler();
        locator = new PathTracker();
        solver = new ImuSmoother(locator);
        headingReady = 0;
        stabilizer = new StationarityDetector();
        detectorA = new GravityEstimator();
        detectorB = new BiasEstimator();
        detectedA = 0;
        detectedB = 0;
        offsetX = 0.0f;
        offsetY = 0.0f;
        offset = new float[2];
        identity = new float[][]{ {1.0f, 0.0f}, {0.0f, 1.0f} };
        lastSampleTime = 0;
        started = false;
        losLength = -1;
        latestTimeStamp = -1;
        pendingCount = 0;
        logging = false;
        active = true;
        origin = new PositionImpl(0, 0, 0);
        // Anchors keep z at −1 and −2; process resets these after each solver pass and reports the
        // anchors with modes 1 and 2.
        anchorA = new PositionImpl(0, 0, -1);
        anchorB = new PositionImpl(0, 0, -2);
        listener = createListener();
        this.callback = _callback;
        logger = new SyralioLogger();
    }
    
    private void recordPosition(Position position, double timestamp, double heading,  double exposure){
        updateFlag = 1;
        state[0] = System.currentTimeMillis();
        state[1] = position.getX();
        state[2] = position.getY();
        altitude = position.getZ();
        // The stored time is two units earlier than the fix's own time, while updateFromPosition
        // stores it unshifted.
        lastTime = position.getTime() - 2;
        sigma = position.getSigma();
        latestTimeStamp = position.getLatestTimeStamp();
        // The heading argument goes to slot 13, and updateFromContext passes the line-of-sight
        // length here.
        state[13] = heading;
        state[12] = lastTime;
        update();
        // update runs a full process pass before the callback receives the fix.
        callback.onPosition(position);
    }
    
    private void logData(double[] stateVector) {
        if(!logging)return;
        logger.append(stateVector[0] + ";"+
                stateVector[1] + ";"+
                stateVector[2] + ";"+
                stateVector[3] + ";"+
                stateVector[4] + ";"+
                stateVector[5] + ";"+
                stateVector[6] + ";"+
                stateVector[7] + ";"+
                stateVector[8] + ";"+
                stateVector[9] + ";"+
                stateVector[10] + ";"+
                stateVector[11] + ";"+
                losLength + ";"+
                sigma + ";"+
                lastTime + ";"+
                imuX + ";"+
                imuY + ";"+
                imuZ + ";");
        // The flags and the latest timestamp finish the row with a newline; rows are written to
        // disk once the logger is ready and holds more than 250 units.
        logStatus();
        if(logger.isReady()){
            if(logger.size() > 250){
                logger.writeToDisk();
            }
        }
    }
    
    private void logStatus() {
        if(!logging) return;
        logger.append(updateFlag + ";"+
                sampleReady + ";"+
                latestTimeStamp + "\n");
    }

    private de.syralio.assist.sensor.motion.SensorCollector.SampleListener createListener() {
        return new de.syralio.assist.sensor.motion.SensorCollector.SampleListener() {
            @Override
            public void onSamples(final de.syralio.assist.sensor.motion.Vector3[] samples) {
                PositionTracker.this.onSamples(samples);
            }
        };
    }
    
    public void flush(){
        locator.requestReset();
    }
    
    public void updateFromContext(DeviceContext dc){
        // A missing context or belief is ignored, and no pass runs.
        if(dc == null || dc.getBelief() == null) return;
        final Position pos = dc.getBelief().getPosition();
        losLength = dc.getBelief().getLOS().length();
        recordPosition(pos, 0, losLength, pos.getSigma());
    }
    
    public void updateFromPosition(Position pos, double timestamp){
        if(pos == null) return;
        updateFlag = 1;
        state[0] = timestamp;
        state[1] = pos.getX();
        state[2] = pos.getY();
        altitude = pos.getZ();
        lastTime = pos.getTime();        
        sigma = pos.getSigma();
        update();
        callback.onPosition(pos);
    }
    
    public void process(boolean running){

        logData(state);
        
        // The gates skip while x + y is within 1e-10 of zero, which holds before any fix because
        // the array starts at zeros; a fix with x = −y is skipped too.
        if(headingReady == 0 && Math.abs(state[1] + state[2]) > 1e-10 && updateFlag == 1){
            stabilizer.addSample(state[1], state[2]);
            headingReady = stabilizer.isStationary();
        }
        // Both detectors get slots 9–11 and 6–8, that is vectors 0 and 2 of the latest batch, and
        // only on passes triggered by samples.
        if(detectedA == 0 && Math.abs(state[1] + state[2]) > 1e-10 && sampleReady == 1){
            detectorA.update(state[9], state[10], state[11], state[6], state[7], state[8]);
            detectedA = detectorA.isFinished();
        }
        if(detectedB == 0 && Math.abs(state[1] + state[2]) > 1e-10 && sampleReady == 1){
            detectorB.update(state[9], state[10], state[11], state[6], state[7], state[8]);
            detectedB = detectorB.isFinished();
        }
        // Once each of the three flags reaches 1 it is never tested again, so every later pass
        // runs the solver.
        if(headingReady == 1 && detectedA == 1 && detectedB == 1){
            solver.update(state, sampleReady, updateFlag, windowX, windowY, matrixBuffer);
            anchorA.setX(matrixBuffer[0][0]);
            anchorA.setY(matrixBuffer[1][0]);
            anchorA.setZ(-1);
            anchorB.setX(locator.getEstimateX());
            anchorB.setY(locator.getEstimateY());
            anchorB.setZ(-2);
            // Anchors are recomputed on every gated pass but reported only on passes triggered by
            // samples.
            if(sampleReady == 1) {
                callback.onPositionMode(anchorA, 1);
                callback.onPositionMode(anchorB, 2);
            }
        }
        // Clearing here means a pass from onSamples never sees updateFlag from an earlier fix.
        updateFlag = 0;
        sampleReady = 0;
    }

    private int pendingCount = 0;

    public void onSamples(de.syralio.assist.sensor.motion.Vector3[] vectors) {
        // vectors needs at least four entries; any exception, such as a shorter array, is printed
        // and the batch dropped, but slots written before the failure keep their new values.
        try{
            state[0] = System.currentTimeMillis();
            state[3] = vectors[1].x;
            state[4] = vectors[1].y;
            state[5] = vectors[1].z;
            state[6] = vectors[2].x;
            state[7] = vectors[2].y;
            state[8] = vectors[2].z;
            state[9] = vectors[0].x;
            state[10] = vectors[0].y;
            state[11] = vectors[0].z;
            state[14] = sigma;
            imuX = vectors[3].x;
            imuY = vectors[3].y;
            imuZ = vectors[3].z;
            sampleReady = 1;
            update();
        }catch(Exception e){
            System.out.println(PositionTracker.class.getSimpleName() + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Error"));
        }
    }
    
    public void update(){
        process(true);
    }
    
    public void writeLog(){
        if(logger.size() > 0) logger.writeToDisk();
    }
    
    public void startLogging(){
        logger.setFileName(SyralioLogger.getDate() + "_data.log");
        logging = true;
    }
    
    /**
     * Returns the file size plus the buffered amount, both measured before this final write.
     */
    public float stopLogging(){
        logging = false;
        final float size = logger.getFileSize() + logger.size();
        logger.writeToDisk();
        return size;
    }
}
