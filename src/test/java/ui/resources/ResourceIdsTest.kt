package ui.resources

import org.junit.Assert.assertTrue
import org.junit.Test

class ResourceIdsTest {
  @Test
  fun everyArrayIsInAscendingOrder() {
    val arrays = ResourceIds::class.java.fields.filter { it.type == IntArray::class.java }
    // Guards against a filter that finds no arrays and passes anyway.
    assertTrue(arrays.size > 100)
    for (field in arrays) {
      val ids = field.get(null) as IntArray
      for (i in 1 until ids.size) {
        assertTrue("${field.name}[$i]", ids[i - 1] < ids[i])
      }
    }
  }
}
