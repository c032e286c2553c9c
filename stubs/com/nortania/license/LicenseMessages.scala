// Stand-in for the maker's licence messages, which can't be had.
package com.nortania.license

import com.license4j.ValidationStatus
import com.license4j.ValidationStatus._

object LicenseMessages {

  def validationMessage(status: ValidationStatus): String = status match {
    case LICENSE_VALID => "License is valid."
    case LICENSE_INVALID => "License is invalid."
    case LICENSE_EXPIRED => "License has expired."
    case LICENSE_MAINTENANCE_EXPIRED => "License maintenance has expired."
    case MISMATCH_PRODUCT_ID => "License is for another product."
    case MISMATCH_PRODUCT_EDITION => "License is for another product edition."
    case MISMATCH_PRODUCT_VERSION => "License is for another product version."
    case MISMATCH_HARDWARE_ID => "License is for another machine."
    case FLOATING_LICENSE_SERVER_NOT_AVAILABLE => "License server is not available."
    case FLOATING_LICENSE_CLIENT_REJECTED => "License server rejected this client."
    case FLOATING_LICENSE_NOT_FOUND => "License server has no such license."
    case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE => "All floating licenses are in use."
    case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED => "Floating license use count reached."
    case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED => "Floating license use time reached."
    case FLOATING_LICENSE_OVERUSED => "Floating license is overused."
    case INCORRECT_SYSTEM_TIME => "System time is incorrect."
    case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION => "License validation rejected by an IP block restriction."
    case VALIDATION_REJECTED_FEATURE_DISABLED => "License validation rejected: feature disabled."
  }
}
