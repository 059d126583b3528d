/*
 * Checks SyntaxHighlighter on HTML fragments. Code blocks with a language class gain the hljs
 * class and highlighted spans, blocks of a language it does not know keep their text escaped, and
 * the stylesheet of each listed theme can be loaded.
 */
package co.normelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import co.normelin.utils.SyntaxHighlighter.HighlightTheme;

class SyntaxHighlighterTest {

    @Test
    void highlightsCodeBlocks() {
        SyntaxHighlighter hl = SyntaxHighlighter.create();
        // The input holds already-escaped HTML, and the asserts below show the &lt; entity is
        // still there after highlighting, so the text is not left decoded in the output.
        String html = hl.highlightCodeBlocks(
                "<p>x</p><pre><code class=\"language-java\">if (a &lt; b) return \"s\";</code></pre>");
        // The paragraph before the block is kept as is; only the class of the code tag changes.
        assertTrue(html.startsWith("<p>x</p><pre><code class=\"hljs language-java\">"), html);
        assertTrue(html.contains("<span class=\"hljs-keyword\">return</span>"), html);
        assertTrue(html.contains("<span class=\"hljs-string\">\"s\"</span>"), html);
        assertTrue(html.contains("&lt;"), html);
    }

    @Test
    void unknownLanguageComesBackEscaped() {
        SyntaxHighlighter hl = SyntaxHighlighter.create();
        // An unknown language gets the hljs class too, but its content comes back escaped as it
        // was given, so the markup inside never becomes live tags.
        assertEquals("<pre><code class=\"hljs language-mermaid\">&lt;script&gt;x()&lt;/script&gt;</code></pre>",
                hl.highlightCodeBlocks("<pre><code class=\"language-mermaid\">&lt;script&gt;x()&lt;/script&gt;</code></pre>"));
    }

    @Test
    void aNumericEntityBeyondUnicodeKeepsItsAmpersand() {
        SyntaxHighlighter hl = SyntaxHighlighter.create();
        // 1114112 is one past the largest Unicode code point, so the entity is not decoded; its
        // ampersand is escaped instead, giving &amp;#1114112;.
        assertEquals("<pre><code class=\"hljs language-mermaid\">a &amp;#1114112; b</code></pre>",
                hl.highlightCodeBlocks("<pre><code class=\"language-mermaid\">a &#1114112; b</code></pre>"));
    }

    @Test
    void loadsThemesForColorScheme() {
        assertEquals(HighlightTheme.GITHUB_DARK, SyntaxHighlighter.defaultThemeFor(TextUtils.Theme.DARK));
        assertEquals(HighlightTheme.GITHUB, SyntaxHighlighter.defaultThemeFor(TextUtils.Theme.LIGHT));
        assertTrue(SyntaxHighlighter.loadThemeCss(HighlightTheme.GITHUB_DARK).contains("background: #0d1117"));
        // Every available theme must map to a resource that loads; when one is missing, the
        // message names its path.
        for (HighlightTheme theme : SyntaxHighlighter.getAvailableThemes()) {
            assertNotNull(SyntaxHighlighter.loadThemeCss(theme), theme.resourcePath());
        }
    }
}
