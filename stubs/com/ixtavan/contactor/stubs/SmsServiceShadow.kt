/*
 * Stand-in for the phone's SMS service, which Robolectric does not have: SmsManager asks that
 * service for its subscription before it splits a long text into parts, so this shadow answers
 * with the default SMS subscription and keeps the rest of Robolectric's ShadowSmsManager.
 * robolectric.properties registers it for the start and the tests.
 */
package com.ixtavan.contactor.stubs

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class SmsServiceShadow : ShadowSmsManager() {
    @Implementation
    protected fun getSubscriptionId(): Int = SmsManager.getDefaultSmsSubscriptionId()
}
