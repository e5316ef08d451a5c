package com.ft.login.bean

import java.lang.reflect.Field

/**
 * 按名称和类型匹配字段，从 model 复制非空的字段值
 */
interface Updatable<T> {
  @Throws(IllegalAccessException::class)
  fun updateFrom(model: T) {
    // Only fields declared directly on the class are read, so fields inherited from a superclass
    // are never copied.
    val f1: Array<Field> = model!!::class.java.declaredFields
    for (f in f1) {
      val f2: Array<Field> = this!!::class.java.declaredFields
      val checkedFields = mutableListOf<Field>()
      for (tempF in f2) {
        // A field is copied only when both the name and the type match exactly.
        if (tempF.name == f.name && tempF.type == f.type) {
          checkedFields.add(tempF)
        }
      }
      for (field in checkedFields) {
        field.isAccessible = true
        f.isAccessible = true
        val obj = f.get(model)
        //不覆盖有效数据
        if (obj != null) {
          field[this] = obj
        }
      }
    }
  }
}
