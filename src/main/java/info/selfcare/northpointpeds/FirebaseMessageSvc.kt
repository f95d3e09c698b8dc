/*
 * Reuses the framework's Firebase message service unchanged, overriding no member.
 */
package info.selfcare.northpointpeds

import com.velvetro.acframework.ACFirebaseMessageSvc

class FirebaseMessageSvc : ACFirebaseMessageSvc() {
}
