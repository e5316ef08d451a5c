/*
 * Holds one file name string, which defaults to empty.
 */
package com.ft.login.bean

class FileData {
  var file_name = ""
}
