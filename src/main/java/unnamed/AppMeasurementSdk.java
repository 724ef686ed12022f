package unnamed;

/**
 * Front of the measurement service: each call becomes a {@link ServiceTask} stamped with the time
 * it was made and run against the service.
 */
public class AppMeasurementSdk {

    final MeasurementService measurementService;

    public AppMeasurementSdk(MeasurementService measurementService) {
        this.measurementService = measurementService;
    }

    public void setUserProperty(String origin, String name, Object value, boolean persist) {
        // run() is called directly, so the task finishes on the caller's thread before this
        // returns.
        new SetUserPropertyTask(this, origin, name, value, persist).run();
    }

    /**
     * Inner, not static, so each task can reach measurementService.
     */
    abstract class ServiceTask implements Runnable {
        final long timestamp;

        ServiceTask() {
            // The time is taken when the task is built, not when it runs.
            this.timestamp = System.currentTimeMillis();
        }

        abstract void execute();

        @Override
        public void run() {
            execute();
        }
    }
}
