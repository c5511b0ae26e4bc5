/*
 * Extractor that matches parameters allowing SESSION authentication with an active session,
 * yielding a function that returns that session.
 */
package com.dravivo.integration.authentication

import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.systemwideinterfaces.core.ISession

object ActiveSessionAuthenticator {
    def unapply(p: AuthenticationParameters): Option[() => ISession] = {
      if (p.authenticationTypes.contains(ModelRestAuthenticationType.SESSION)) {
        // The trace is logged only when the returned function is invoked, not at match time.
        p.activeSession() map { session => () => {
          p.logger.trace(s"Authentication OK: User ${session.getUserName} has a session")
          session
        }
        }
      } else {
        None
      }
    }
}
