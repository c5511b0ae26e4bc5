// Host stand-in: the app's languages (see README, "Host stand-in").
package com.dravivo.basis.session

import akka.http.scaladsl.model.headers.LanguageRange
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ILanguage}

class Languages(val default: String) {
  /**
   * The app language that best fits the ranges, as a System.Language object; the stand-in app has
   * no System.Language objects, so none fits.
   */
  def getLanguage(ranges: Seq[LanguageRange]): Option[ILanguage] = None
}

/** The users' languages: each user has the app's default language. */
class UserManager(languages: Languages) {
  def getLanguage(context: IContext): ILanguage = new ILanguage {
    def getCode: String = languages.default
    def getDravivoObject: IDravivoObject = null
  }
}
