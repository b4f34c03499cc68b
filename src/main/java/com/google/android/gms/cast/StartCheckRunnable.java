/*
 * Runnable that checks the started flag of a CastRemoteDisplayLocalService and passes its value to
 * access$2900. If the flag is false, it passes a message to access$3200 and calls stopSelf on the
 * service.
 */
package com.google.android.gms.cast;

final class StartCheckRunnable implements Runnable {
    private final CastRemoteDisplayLocalService service;

    StartCheckRunnable(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService service = this.service;
        boolean started = service.started;
        CastRemoteDisplayLocalService.access$2900(
                service,
                new StringBuilder(59)
                            .append("onCreate after delay. The local service been started: ")
                            .append(started)
                            .toString());
        // The check reads the field again rather than the local copy, so it uses the flag's value
        // at this moment.
        if (!this.service.started) {
            CastRemoteDisplayLocalService.access$3200(this.service,
                    "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
