/*
 * Checks how ProtocolLinkParser fills a link's missing name or url from the fixed URLs and the
 * carrier title that the parse helper passes in.
 */
package com.calrodor.app.numberauth

import org.junit.Assert.assertEquals
import org.junit.Test

class ProtocolLinkParserTest : ModuleHost() {
  private fun parse(json: String?, carrierProtocolUrl: String? = null) =
    ProtocolLinkParser.parse(json, "https://user", "https://privacy", "https://terms", "《运营商服务条款》", carrierProtocolUrl)

  @Test
  fun theLinksOwnUrlWins() {
    assertEquals("《用户协议》" to "https://own", parse("""{"name":"《用户协议》","url":"https://own"}"""))
    // With no name the link takes the carrier title passed in, but keeps its own url.
    assertEquals("《运营商服务条款》" to "https://own", parse("""{"url":"https://own"}"""))
  }

  @Test
  fun aLinkWithoutUrlIsMatchedByItsName() {
    assertEquals("《用户协议》" to "https://user", parse("""{"name":"《用户协议》"}"""))
    assertEquals("《隐私政策》" to "https://privacy", parse("""{"name":"《隐私政策》"}"""))
    // A name matching neither keyword takes the carrier URL: the SDK's when it is given, else the
    // app's terms URL.
    assertEquals("《认证条款》" to "https://carrier", parse("""{"name":"《认证条款》"}""", "https://carrier"))
    assertEquals("《认证条款》" to "https://terms", parse("""{"name":"《认证条款》"}"""))
  }

  @Test
  fun unparsableJsonIsTheCarriersTerms() {
    // Unparsable or null JSON is handled like an empty object.
    assertEquals("《运营商服务条款》" to "https://terms", parse("not json"))
    assertEquals("《运营商服务条款》" to "https://terms", parse(null))
  }
}
