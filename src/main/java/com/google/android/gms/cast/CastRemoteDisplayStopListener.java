/*
 * Handles completion of the task that stops the remote display on a CastRemoteDisplayLocalService.
 * On failure it passes an error message to access$2900 and, if callbacks holds an object, reports
 * a Status(2202) error through it. On success it passes a stopped message instead. Either way it
 * then calls access$4700 with null.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class CastRemoteDisplayStopListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    CastRemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$2900(
                    this.service, "Unable to stop the remote display, result unsuccessful");
            // The null check on callbacks.get() guards the cast and the call below. Without it, an
            // empty callbacks value would throw here.
            if (service.callbacks.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.callbacks.get())
                        .onRemoteDisplaySessionError(
                                new Status(2202));
            }
        } else {
            CastRemoteDisplayLocalService.access$2900(this.service, "remote display stopped");
        }
        // This call sits outside the if/else, so it runs after every completion, whether the task
        // succeeded or failed.
        CastRemoteDisplayLocalService.access$4700(this.service, null);
    }
}
