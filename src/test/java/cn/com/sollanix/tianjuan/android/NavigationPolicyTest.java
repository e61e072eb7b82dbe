/*
 * Pins down NavigationPolicy's two checks on raw URL strings. trusted accepts only https on the
 * home host, and external lets a tapped link leave only when it is a plain, well-formed link.
 */
package cn.com.sollanix.tianjuan.android;

import static cn.com.sollanix.tianjuan.android.NavigationPolicy.external;
import static cn.com.sollanix.tianjuan.android.NavigationPolicy.trusted;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
  @Test
  public void trustedIsHttpsOnTheHomeHostAlone() {
    assertTrue(trusted("https://sollanix.com.cn/news?page=2"));
    // Scheme and host match in any letter case, and the explicit default port 443 counts as no
    // port.
    assertTrue(trusted("HTTPS://SOLLANIX.COM.CN:443/"));
    assertFalse(trusted("http://sollanix.com.cn/"));
    assertFalse(trusted("https://sollanix.com.cn.example.org/"));
    assertFalse(trusted("https://user@sollanix.com.cn/"));
    assertFalse(trusted("https://sollanix.com.cn:8443/"));
    assertFalse(trusted("https://sollanix.com.cn/a b"));
    assertFalse(trusted(null));
  }

  @Test
  public void externalNeedsATapAndAPlainLink() {
    assertTrue(external("mailto:help@sollanix.com.cn", true));
    assertTrue(external("tel:10086", true));
    assertTrue(external("http://example.org/", true));
    assertFalse(external("https://example.org/", false));
    // An encoded space, a control character, user info, a script URL or an empty host each make a
    // link too unsafe to open.
    assertFalse(external("mailto:%20", true));
    assertFalse(external("https://example.org/\u007f", true));
    assertFalse(external("https://user@example.org/", true));
    assertFalse(external("javascript:alert(1)", true));
    assertFalse(external("https:///path", true));
    assertFalse(external(null, true));
  }
}
