/*
 * Declares an empty final class with no fields, methods or explicit constructors.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.picking;

public final /* synthetic */ class PickingTaskPickupActivity$$ExternalSyntheticBackportWithForwarding0 {
}
