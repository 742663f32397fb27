package com.daldarix.hearing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageScreensTest {
    private fun MainActivity.rows() = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    private fun MainActivity.tap(pos: Int) = list.performItemClick(null, pos, 0)
    private val prefs get() = app.getSharedPreferences("votrix_ui", 0)

    @Test fun welcomeSavesYourLanguageAndIsSkippedLater() {
        val a = startApp(you = null)
        a.search.setText("germ")
        assertEquals(listOf("German"), a.rows())
        a.tap(0)
        assertEquals("de", CaptionCore.langYou)
        assertEquals("de", prefs.getString("lang_you", null))
        assertNotNull(startApp(you = "de").downloadBtn) // no welcome on a later start
    }

    @Test fun welcomeSearchMapsPositionsAndBlankRestores() {
        val a = startApp(you = null)
        a.search.setText(" chinese ")
        assertEquals(listOf("Chinese (Simplified)", "Chinese (Traditional)"), a.rows())
        a.search.setText("")
        assertEquals(Languages.all.map { it.en }, a.rows())
        a.search.setText("CHINESE")
        a.tap(1)
        assertEquals("zh-TW", CaptionCore.langYou)
    }

    @Test fun pickerSetsTheirLanguage() {
        placeModel()
        val a = startApp()
        a.themBtn.performClick()
        a.search.setText("span")
        assertEquals(listOf("Spanish"), a.rows())
        a.tap(0)
        assertEquals("es", CaptionCore.langThem)
        assertEquals("es", prefs.getString("lang_them", null))
        assertEquals("Them: Spanish", a.themBtn.text.toString())
    }

    @Test fun pickerKeepsAutoAndMarksLanguagesNotOnThePhone() {
        placeModel()
        val a = startApp(them = "de")
        a.themBtn.performClick()
        assertEquals(Languages.all.size + 1, a.rows().size)
        a.search.setText("aut")
        assertEquals("Auto-detect", a.rows().first())
        a.tap(0)
        assertEquals("auto", CaptionCore.langThem)
        a.themBtn.performClick()
        a.search.setText("zulu")
        assertEquals(listOf("Zulu (not on this phone)"), a.rows())
        a.search.setText("")
        assertEquals(Languages.all.size + 1, a.rows().size)
    }
}
