// Stand-in for the HMS SDK's ApiException (no registry serves the HMS SDK).
package com.huawei.hms.common

class ApiException(message: String) : Exception(message)
