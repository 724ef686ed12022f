/*
 * When executed, forwards a user property to the service's measurement service, wrapping the value
 * through ValueConverter and passing the inherited timestamp.
 */
package unnamed;

final class SetUserPropertyTask extends AppMeasurementSdk.ServiceTask {
    private final String name;
    private final String origin;
    private final AppMeasurementSdk service;
    private final boolean persist;
    private final Object value;

    SetUserPropertyTask(AppMeasurementSdk service, String origin, String name, Object value, boolean persist) {
        // ServiceTask is an inner class, so its constructor needs the enclosing AppMeasurementSdk
        // instance.
        service.super();
        this.service = service;
        this.origin = origin;
        this.name = name;
        this.value = value;
        this.persist = persist;
    }

    @Override
    final void execute() {
        this.service.measurementService.setUserProperty(this.origin, this.name, ValueConverter.wrap(this.value), this.persist, this.timestamp);
    }
}
