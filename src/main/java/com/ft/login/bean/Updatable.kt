/*
 * Copies by reflection: for each field declared on the model's class, it finds the fields declared
 * here with equal name and type, and it copies the model's value unless that value is null.
 */
package com.ft.login.bean

import java.lang.reflect.Field

/**
 * 按名称和类型匹配字段，从 model 复制非空的字段值
 */
interface Updatable<T> {
  @Throws(IllegalAccessException::class)
  fun updateFrom(model: T) {
    // getDeclaredFields skips inherited fields on both sides, and a null model throws
    // NullPointerException.
    val modelFields: Array<Field> = model!!::class.java.declaredFields
    for (modelField in modelFields) {
      val ownFields: Array<Field> = this::class.java.declaredFields
      val checkedFields = mutableListOf<Field>()
      for (ownField in ownFields) {
        // Types must match exactly, so an int field and an Integer field never pair up.
        if (ownField.name == modelField.name && ownField.type == modelField.type) {
          checkedFields.add(ownField)
        }
      }
      for (field in checkedFields) {
        // Needed for private fields; without it get and set throw IllegalAccessException.
        field.isAccessible = true
        modelField.isAccessible = true
        val obj = modelField.get(model)
        //不覆盖有效数据
        if (obj != null) {
          field[this] = obj
        }
      }
    }
  }
}
