package co.normelin.utils;

import com.codewaves.codehighlight.core.Highlighter;
import com.codewaves.codehighlight.renderer.HtmlRenderer;
import com.galvedor.Loggers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syntax highlighter backed by {@code codehighlight}, with language auto-detection.
 *
 * <p>Provides two highlighting modes:</p>
 * <ul>
 *   <li><strong>Explicit language:</strong> {@link #highlight(String, String)}</li>
 *   <li><strong>Auto-detection:</strong> {@link #highlightAuto(String)} -- detection + highlighting</li>
 * </ul>
 *
 * <h2>Code Block Processing</h2>
 * <p>The {@link #highlightCodeBlocks(String, boolean)} method scans HTML for
 * {@code <pre><code class="language-xxx">} blocks and applies highlighting,
 * producing hljs-compatible span output.</p>
 *
 * @see HighlightTheme
 * @see com.codewaves.codehighlight.core.Highlighter
 */
public class SyntaxHighlighter {

    /**
     * CSS class prefix for highlighted elements. Produces output compatible with highlight.js themes:
     * {@code <span class="hljs-keyword">}, {@code <span class="hljs-string">}, etc.
     */
    public static final String CSS_PREFIX = "hljs-";

    /**
     * Minimum relevance score for auto-detected code blocks. Blocks with relevance below
     * this threshold are left as plain {@code <pre><code>} blocks.
     */
    public static final int AUTO_DETECT_MIN_RELEVANCE = 5;

    /** Default theme for light color schemes. */
    public static final HighlightTheme DEFAULT_LIGHT_THEME = HighlightTheme.GITHUB;

    /** Default theme for dark color schemes. */
    public static final HighlightTheme DEFAULT_DARK_THEME = HighlightTheme.GITHUB_DARK;

    /** The underlying highlighter instance. */
    private Highlighter<CharSequence> highlighter;

    /** Cache of loaded theme CSS, keyed by theme. Cleared via {@link #clearThemeCache()}. */
    private static final Map<HighlightTheme, String> themeCssCache = new HashMap<HighlightTheme, String>();

    // Pre-compiled patterns for code block processing
    /** Matches {@code <pre><code class="language-xxx">...</code></pre>} blocks. Group 1 = language, group 2 = code content. */
    private static final Pattern langCodeBlockPattern = Pattern.compile(
            "<pre><code\\s+class=\"language-([\\w+\\-]+)\">(.*?)</code></pre>",
            Pattern.DOTALL);

    /** Matches {@code <pre><code>...</code></pre>} blocks with no language annotation. Group 1 = code content. */
    private static final Pattern plainCodeBlockPattern = Pattern.compile(
            "<pre><code>(.*?)</code></pre>",
            Pattern.DOTALL);

    // === Factory ===

    /**
     * Creates a new SyntaxHighlighter instance.
     *
     * @return a new, independent instance
     * @throws IllegalStateException if highlighter initialization fails
     */
    public static SyntaxHighlighter create() {
        // The static factory sets the highlighter before the instance is returned; the private
        // constructor prevents an instance without one.
        SyntaxHighlighter instance = new SyntaxHighlighter();
        instance.initHighlighter();
        return instance;
    }

    private SyntaxHighlighter() {
    }

    private void initHighlighter() {
        try {
            // Every language gets an HtmlRenderer with the same "hljs-" prefix, so output class
            // names match highlight.js theme CSS.
            highlighter = new Highlighter<CharSequence>(language -> new HtmlRenderer(CSS_PREFIX));
        } catch (Exception e) {
            // Any construction failure, checked or unchecked, surfaces from create() as
            // IllegalStateException.
            throw new IllegalStateException("Syntax highlighter initialization failed: " + e, e);
        }
    }

    // === Core Highlighting ===

    /**
     * Highlights source code using an explicitly specified language.
     *
     * <p>Produces HTML with {@code <span class="hljs-...">} markup matching the
     * highlight.js output format.</p>
     *
     * @param language the language identifier (e.g., "java", "python", "javascript");
     *                 if {@code null} or empty, the language is auto-detected
     * @param code     the source code to highlight
     * @return HTML with hljs-compatible span classes; on error returns escaped input
     */
    public String highlight(final String language, String code) {
        // A missing language delegates to auto-detection but keeps only the HTML; unlike phase 2
        // of highlightCodeBlocks, no relevance threshold applies here.
        if (language == null || language.isEmpty()) return highlightAuto(code).html;

        try {
            // Lowercasing lets "Java" and "JAVA" select the same language.
            String lang = language.toLowerCase();
            Highlighter.HighlightResult result = highlighter.highlight(lang, code);
            CharSequence output = (CharSequence) result.getResult();
            // A null result or an unknown language (the library then names no language) falls
            // back to the escaped input, so callers always get escaped text.
            return output != null && result.getLanguage() != null ? output.toString() : escapeHtml(code);
        } catch (Exception e) {
            // Any exception is logged at level 2 and the input comes back escaped; callers never
            // see an exception from this method.
            Loggers.log(2, SyntaxHighlighter.class.getName(),
                    "SyntaxHighlighter: highlight failed for '" + language + "': " + e);
            return escapeHtml(code);
        }
    }

    /**
     * Highlights source code using auto-detection to determine the language.
     *
     * <p>Returns a {@link HighlightResult} containing the highlighted HTML and
     * the detected language identifier.</p>
     *
     * @param code the source code to highlight
     * @return highlight result with HTML, language, and relevance score
     */
    public HighlightResult highlightAuto(String code) {
        try {
            Highlighter.HighlightResult result = highlighter.highlightAuto(code, null);
            CharSequence output = (CharSequence) result.getResult();
            return new HighlightResult(
                    output != null ? output.toString() : escapeHtml(code),
                    result.getLanguage(),
                    result.getRelevance());
        } catch (Exception e) {
            Loggers.log(2, SyntaxHighlighter.class.getName(),
                    "SyntaxHighlighter: highlightAuto failed: " + e);
            // Null language and relevance 0 mark a failed detection; callers test the language for
            // null before using it.
            return new HighlightResult(escapeHtml(code), null, 0);
        }
    }

    /**
     * Returns the list of supported language identifiers.
     *
     * <p>Currently returns an empty array.</p>
     *
     * @return empty array
     */
    public String[] getSupportedLanguages() {
        return new String[0];
    }

    // === Code Block Processing ===

    /**
     * Scans HTML for {@code <pre><code class="language-xxx">} blocks and highlights
     * their content, replacing the original block with hljs-compatible markup.
     * Preserves the original language class in the output.
     *
     * @param html the HTML content containing code blocks
     * @return the HTML with all code blocks highlighted
     */
    public String highlightCodeBlocks(String html) {
        return highlightCodeBlocks(html, true);
    }

    /**
     * Scans HTML for code blocks and highlights their content.
     *
     * <p>Two-phase approach:
     * <ol>
     *   <li><strong>Tagged blocks:</strong> {@code <pre><code class="language-xxx">} are highlighted
     *       with the specified language, preserving the class.</li>
     *   <li><strong>Untagged blocks</strong> ({@code <pre><code>}) are auto-detected if
     *       {@code autoDetect} is {@code true}. Blocks with relevance of at least
     *       {@link #AUTO_DETECT_MIN_RELEVANCE} are highlighted and tagged; others remain plain.</li>
     * </ol></p>
     *
     * @param html       the HTML content containing code blocks
     * @param autoDetect whether to auto-detect and highlight untagged code blocks
     * @return the HTML with code blocks highlighted
     */
    public String highlightCodeBlocks(String html, boolean autoDetect) {
        // null and "" are returned as given.
        if (html == null || html.isEmpty()) return html;

        // Phase 1: Highlight code blocks that already have class="language-xxx"
        StringBuffer sb = new StringBuffer(html.length() + 1024);
        // Matches only the exact text <pre><code class="language-...">, with no other attributes
        // or spacing on either tag. Language names may hold word characters, '+' and '-', so "c++"
        // and "objective-c" match. "c#" does not, and its block is left untouched by both phases.
        // The reluctant .*? with DOTALL ends each block at the first following </code></pre> and
        // lets code span lines.
        Matcher m = langCodeBlockPattern.matcher(html);
        while (m.find()) {
            String lang = m.group(1);
            // Content inside HTML is entity-encoded; decoding hands the highlighter the raw source
            // rather than entity names such as &lt;.
            String highlighted = highlight(lang, decodeEntities(m.group(2)));
            // Preserve original language class
            m.appendReplacement(sb,
                    "<pre><code class=\"hljs language-" + Matcher.quoteReplacement(lang) + "\">"
                            + Matcher.quoteReplacement(highlighted) + "</code></pre>");
        }
        m.appendTail(sb);

        // Phase 2: Auto-detect untagged blocks
        if (autoDetect) {
            // Phase 2 runs on phase 1 output. Blocks tagged in phase 1 now carry a class
            // attribute, so the literal <pre><code> pattern skips them.
            String phase1Result = sb.toString();
            sb = new StringBuffer(phase1Result.length());
            m = plainCodeBlockPattern.matcher(phase1Result);
            while (m.find()) {
                HighlightResult r = highlightAuto(decodeEntities(m.group(1)));
                // A failed detection comes back with a null language and relevance 0 (see
                // highlightAuto), so it always takes the else branch.
                if (r.relevance >= AUTO_DETECT_MIN_RELEVANCE && r.language != null) {
                    m.appendReplacement(sb,
                            "<pre><code class=\"hljs language-" + Matcher.quoteReplacement(r.language) + "\">"
                                    + Matcher.quoteReplacement(r.html) + "</code></pre>");
                } else {
                    // Re-emits the original block unchanged and still entity-encoded; it must be
                    // quoted for the same '$' and '\' reason.
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
                }
            }
            m.appendTail(sb);
        }

        return sb.toString();
    }

    /**
     * Releases the underlying highlighter resources.
     *
     * <p>After calling this method, the instance should not be used.
     * Equivalent to setting the highlighter to null.</p>
     */
    public void dispose() {
        // Afterwards, highlight and highlightAuto hit a NullPointerException inside their try
        // blocks, so they log and return escaped input instead of throwing.
        highlighter = null;
    }

    // === CSS Management ===

    /**
     * Loads a highlight.js theme CSS file from the classpath.
     *
     * <p>CSS files are located in {@code /co/normelin/utils/hl/css/{curated|extended}/{fileName}.css},
     * determined by the theme's {@link HighlightTheme#themeSet()}.</p>
     *
     * <p>Results are cached until {@link #clearThemeCache()} is called.</p>
     *
     * @param theme the theme to load
     * @return the CSS content, or {@code null} if the resource is not found
     */
    public static String loadThemeCss(HighlightTheme theme) {
        if (theme == null) return null;
        // The HashMap is static and shared by all instances, so every access goes through this
        // lock. The file is read while holding it, so concurrent first loads wait instead of
        // reading twice.
        synchronized (themeCssCache) {
            String cached = themeCssCache.get(theme);
            if (cached != null) return cached;
            String css = readResource(theme.resourcePath());
            // Missing or unreadable resources return null and are not cached, so each later call
            // retries the read.
            if (css != null) themeCssCache.put(theme, css);
            return css;
        }
    }

    /**
     * Clears the theme CSS cache, forcing theme CSS to be re-read on next load.
     */
    public static void clearThemeCache() {
        synchronized (themeCssCache) {
            themeCssCache.clear();
        }
    }

    /**
     * Conflict-resolution CSS that overrides highlight.js theme rules for pre-block styling:
     * <ul>
     *   <li>{@code .markdown-body pre}: reset padding and background</li>
     *   <li>{@code .markdown-body pre > code.hljs}: prevent code border-radius clipping</li>
     * </ul>
     *
     * @return CSS block (non-empty)
     */
    public static String getConflictResolutionCss() {
        // Selectors are scoped to .markdown-body, so these rules reach only pre blocks inside that
        // container.
        return
                ".markdown-body pre { padding: 0; overflow: visible; background: transparent; }\n" +
                        ".markdown-body pre > code.hljs { border-radius: inherit; }";
    }

    /**
     * Returns all available highlight.js themes.
     *
     * @return array of all {@link HighlightTheme} values
     */
    public static HighlightTheme[] getAvailableThemes() {
        return HighlightTheme.values();
    }

    /**
     * Returns all available highlight.js themes for the given color scheme type.
     *
     * @param type {@link ThemeType#LIGHT}, {@link ThemeType#DARK} or {@link ThemeType#NEUTRAL}
     * @return array of matching {@link HighlightTheme} values
     */
    public static HighlightTheme[] getThemes(ThemeType type) {
        // Results keep enum declaration order; a null type matches no constant and yields an empty
        // array.
        List<HighlightTheme> result = new ArrayList<HighlightTheme>();
        for (HighlightTheme t : HighlightTheme.values()) {
            if (t.themeType() == type) result.add(t);
        }
        return result.toArray(new HighlightTheme[0]);
    }

    /**
     * Returns all available highlight.js themes for the given set (curated or extended).
     *
     * @param themeSet {@link ThemeSet#CURATED} or {@link ThemeSet#EXTENDED}
     * @return array of matching {@link HighlightTheme} values
     */
    public static HighlightTheme[] getThemes(ThemeSet themeSet) {
        List<HighlightTheme> result = new ArrayList<HighlightTheme>();
        for (HighlightTheme t : HighlightTheme.values()) {
            if (t.themeSet() == themeSet) result.add(t);
        }
        return result.toArray(new HighlightTheme[0]);
    }

    /**
     * Returns all available highlight.js themes for the given color scheme type and set (curated or extended).
     *
     * @param type     {@link ThemeType#LIGHT}, {@link ThemeType#DARK} or {@link ThemeType#NEUTRAL}
     * @param themeSet {@link ThemeSet#CURATED} or {@link ThemeSet#EXTENDED}
     * @return array of matching {@link HighlightTheme} values
     */
    public static HighlightTheme[] getThemes(ThemeType type, ThemeSet themeSet) {
        List<HighlightTheme> result = new ArrayList<HighlightTheme>();
        for (HighlightTheme t : HighlightTheme.values()) {
            if (t.themeType() == type && t.themeSet() == themeSet) result.add(t);
        }
        return result.toArray(new HighlightTheme[0]);
    }

    /**
     * Returns the default syntax highlight theme for the given color scheme:
     * {@link #DEFAULT_DARK_THEME} for dark schemes, otherwise {@link #DEFAULT_LIGHT_THEME}.
     *
     * @param colorScheme the color scheme, or {@code null} for light
     * @return the default syntax highlight theme
     */
    public static HighlightTheme defaultThemeFor(TextUtils.Theme colorScheme) {
        // Any scheme whose isDark() is false, as well as null, gets the light default.
        if (colorScheme != null && colorScheme.isDark()) return DEFAULT_DARK_THEME;
        return DEFAULT_LIGHT_THEME;
    }

    // === Private Helpers ===

    /**
     * Reads a resource from the classpath as a string (UTF-8), joining lines with {@code '\n'}.
     *
     * @param resourcePath the classpath resource path
     * @return the file content, or {@code null} if not found or read error
     */
    private static String readResource(String resourcePath) {
        // The leading '/' makes Class.getResourceAsStream resolve from the classpath root, not
        // from this class's package.
        InputStream is = SyntaxHighlighter.class.getResourceAsStream(resourcePath);
        if (is == null) return null;
        try {
            // An explicit UTF-8 charset keeps results independent of the platform default.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                StringBuilder sb = new StringBuilder(4096);
                String line;
                // readLine accepts \n, \r and \r\n, so all line endings become '\n' and a trailing
                // newline is dropped. An empty file yields "", which is non-null and therefore
                // cached.
                while ((line = br.readLine()) != null) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
                return sb.toString();
            } finally {
                // Closing the reader also closes the stream; an IOException from close is caught
                // below and returns null.
                br.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * HTML escapes a string. Escapes {@code <}, {@code >}, {@code &}, and
     * {@code "} characters. Used as fallback when highlighting fails.
     */
    private static String escapeHtml(String text) {
        // null becomes "", so the fallbacks never return null.
        if (text == null) return "";
        // '&' must be replaced first, otherwise the '&' of entities added by later replacements is
        // escaped again and "<" ends up as "&amp;lt;". Single quotes are left unchanged.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Decodes HTML entities in code block content.
     *
     * <p>Decodes {@code &amp;}, {@code &lt;}, {@code &gt;}, {@code &quot;}, {@code &apos;},
     * and the general {@code &#NNN;} / {@code &#xHHH;} numeric forms.</p>
     *
     * <p>A quick pre-check avoids any work when the string has no {@code '&'} at all.</p>
     *
     * @param s input string possibly containing HTML entities
     * @return decoded string (or the original if no entities found)
     */
    private static String decodeEntities(String s) {
        // Returns the same instance when there is no '&', so null comes back as null.
        if (s == null || s.indexOf('&') < 0) return s;
        int len = s.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c != '&') {
                sb.append(c);
                continue;
            }
            // Look for closing ';' within a short window
            int semi = s.indexOf(';', i + 1);
            // indexOf gives -1 when no ';' follows, and the semi <= i test catches that. At most
            // ten characters may sit between '&' and ';'. "&amp;" at i=0 has semi=4 and is
            // decoded. A '&' whose next ';' is 12 or more characters away is copied literally.
            if (semi <= i || semi - i >= 12) {
                // No short-enough entity, emit '&' literally
                sb.append(c);
                continue;
            }
            // The name between '&' and ';' exclusive; "&#x41;" yields "#x41".
            String entity = s.substring(i + 1, semi);
            if ("amp".equals(entity)) sb.append('&');
            else if ("lt".equals(entity)) sb.append('<');
            else if ("gt".equals(entity)) sb.append('>');
            else if ("quot".equals(entity)) sb.append('"');
            else if ("apos".equals(entity)) sb.append('\'');
            else if (entity.length() > 1 && entity.charAt(0) == '#') {
                // Numeric entity: &#NNN; or &#xHHH;
                try {
                    // "&#x41;" parses hex 41 = 65 and "&#65;" parses decimal 65; both give 'A'.
                    // "&#x;" parses an empty string, throws NumberFormatException and keeps the
                    // '&' literal.
                    int code = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                            ? Integer.parseInt(entity.substring(2), 16)
                            : Integer.parseInt(entity.substring(1));
                    // appendCodePoint writes a surrogate pair for values above 0xFFFF, so
                    // "&#128512;" becomes two chars.
                    sb.appendCodePoint(code);
                } catch (IllegalArgumentException nfe) {
                    // Not a valid numeric entity, emit '&' literally
                    sb.append(c);
                    continue;
                }
            } else {
                // Unknown entity, emit '&' literally
                sb.append(c);
                continue;
            }
            // Only reached after a successful decode; the loop's i++ then lands just past ';'.
            // Every fallback path uses continue with i still on '&', so the text of an unknown
            // entity is copied unchanged on later passes.
            i = semi;  // skip past the ';'
        }
        return sb.toString();
    }

    // === Inner Types ===

    /**
     * Result from the highlighter, containing the highlighted HTML,
     * detected language, and match confidence score.
     */
    public static class HighlightResult {
        /** The highlighted HTML string with {@code hljs-*} span classes. */
        public final String html;

        /** The auto-detected language identifier (e.g., "java", "python"), or null if detection failed. */
        public final String language;

        /** Match confidence score. Higher values indicate more certain detection. */
        public final int relevance;

        /**
         * Creates a new HighlightResult.
         *
         * @param html      highlighted HTML
         * @param language  detected language identifier
         * @param relevance match confidence score
         */
        HighlightResult(String html, String language, int relevance) {
            this.html = html;
            this.language = language;
            this.relevance = relevance;
        }

        @Override
        public String toString() {
            return "HighlightResult{lang=" + language + ", relevance=" + relevance +
                    ", html=" + html.length() + " chars}";
        }
    }

    /**
     * highlight.js themes bundled as CSS resources.
     */
    public enum HighlightTheme {
        /** Curated light theme. */
        ATOM_ONE_LIGHT("atom-one-light", "Atom One Light", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated light theme. */
        DEFAULT("default", "Default", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated light theme. */
        GITHUB("github", "GitHub", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated light theme. */
        INTELLIJ_LIGHT("intellij-light", "IntelliJ Light", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated light theme. */
        STACKOVERFLOW_LIGHT("stackoverflow-light", "Stack Overflow Light", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated light theme. */
        TOKYO_NIGHT_LIGHT("tokyo-night-light", "Tokyo Night Light", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated light theme. */
        VS("vs", "VS", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated light theme. */
        XCODE("xcode", "Xcode", ThemeType.LIGHT, ThemeSet.CURATED),

        /** Curated dark theme. */
        ATOM_ONE_DARK("atom-one-dark", "Atom One Dark", ThemeType.DARK, ThemeSet.CURATED),

        /** Curated dark theme. */
        GITHUB_DARK("github-dark", "GitHub Dark", ThemeType.DARK, ThemeSet.CURATED),

        /** Curated dark theme. */
        MONOKAI("monokai", "Monokai", ThemeType.DARK, ThemeSet.CURATED),

        /** Curated dark theme. */
        NIGHT_OWL("night-owl", "Night Owl", ThemeType.DARK, ThemeSet.CURATED),

        /** Curated dark theme. */
        NORD("nord", "Nord", ThemeType.DARK, ThemeSet.CURATED),

        /** Curated dark theme. */
        STACKOVERFLOW_DARK("stackoverflow-dark", "Stack Overflow Dark", ThemeType.DARK, ThemeSet.CURATED),

        /** Curated dark theme. */
        TOKYO_NIGHT_DARK("tokyo-night-dark", "Tokyo Night Dark", ThemeType.DARK, ThemeSet.CURATED),

        /** Curated dark theme. */
        VS2015("vs2015", "VS 2015", ThemeType.DARK, ThemeSet.CURATED),

        /** Extended light theme. */
        A11Y_LIGHT("a11y-light", "A11y Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        ARDUINO_LIGHT("arduino-light", "Arduino Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        ASCETIC("ascetic", "Ascetic", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        COLOR_BREWER("color-brewer", "Color Brewer", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        DOCCO("docco", "Docco", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        FOUNDATION("foundation", "Foundation", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        GOOGLECODE("googlecode", "Google Code", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        GRADIENT_LIGHT("gradient-light", "Gradient Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        GRUVBOX_LIGHT("gruvbox-light", "Gruvbox Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        GRAYSCALE("grayscale", "Grayscale", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        IDEA("idea", "IDEA", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        ISBL_EDITOR_LIGHT("isbl-editor-light", "ISBL Editor Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        KIMBIE_LIGHT("kimbie-light", "Kimbie Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        LIGHTFAIR("lightfair", "Lightfair", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        MAGULA("magula", "Magula", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        MONO_BLUE("mono-blue", "Mono Blue", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        NNFX_LIGHT("nnfx-light", "NNFX Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        PANDA_SYNTAX_LIGHT("panda-syntax-light", "Panda Syntax Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        PARAISO_LIGHT("paraiso-light", "Paraiso Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        PUREBASIC("purebasic", "PureBasic", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        QTCREATOR_LIGHT("qtcreator-light", "Qt Creator Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        ROUTEROS("routeros", "RouterOS", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        SCHOOL_BOOK("school-book", "School Book", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended light theme. */
        SOLARIZED_LIGHT("solarized-light", "Solarized Light", ThemeType.LIGHT, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        A11Y_DARK("a11y-dark", "A11y Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        AGATE("agate", "Agate", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        AN_OLD_HOPE("an-old-hope", "An Old Hope", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        ANDROIDSTUDIO("androidstudio", "Android Studio", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        ARTA("arta", "Arta", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        ATOM_ONE_DARK_REASONABLE("atom-one-dark-reasonable", "Atom One Dark Reasonable", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        CODEPEN_EMBED("codepen-embed", "CodePen Embed", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        DARK("dark", "Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        DEVIBEANS("devibeans", "Devibeans", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        DRACULA("dracula", "Dracula", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        FAR("far", "FAR", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        FELIPEC("felipec", "Felipec", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        GITHUB_DARK_DIMMED("github-dark-dimmed", "GitHub Dark Dimmed", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        GML("gml", "GML", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        GRADIENT_DARK("gradient-dark", "Gradient Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        GRUVBOX_DARK("gruvbox-dark", "Gruvbox Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        HYBRID("hybrid", "Hybrid", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        IR_BLACK("ir-black", "IR Black", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        ISBL_EDITOR_DARK("isbl-editor-dark", "ISBL Editor Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        KIMBIE_DARK("kimbie-dark", "Kimbie Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        LIOSHI("lioshi", "Lioshi", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        MONOKAI_SUBLIME("monokai-sublime", "Monokai Sublime", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        NNFX_DARK("nnfx-dark", "NNFX Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        OBSIDIAN("obsidian", "Obsidian", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        PANDA_SYNTAX_DARK("panda-syntax-dark", "Panda Syntax Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        PARAISO_DARK("paraiso-dark", "Paraiso Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        POJOAQUE("pojoaque", "Pojoaque", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        QTCREATOR_DARK("qtcreator-dark", "Qt Creator Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        RAINBOW("rainbow", "Rainbow", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        SHADES_OF_PURPLE("shades-of-purple", "Shades of Purple", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        SOLARIZED_DARK("solarized-dark", "Solarized Dark", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        SRCERY("srcery", "Srcery", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        SUNBURST("sunburst", "Sunburst", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        TOMORROW_NIGHT_BLUE("tomorrow-night-blue", "Tomorrow Night Blue", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        TOMORROW_NIGHT_BRIGHT("tomorrow-night-bright", "Tomorrow Night Bright", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended dark theme. */
        XT256("xt256", "XT256", ThemeType.DARK, ThemeSet.EXTENDED),

        /** Extended neutral theme. */
        BROWN_PAPER("brown-paper", "Brown Paper", ThemeType.NEUTRAL, ThemeSet.EXTENDED);

        /**
         * The file name is both the forName lookup key and the CSS resource name, so changing one
         * changes what both resolve to.
         */
        private final String fileName;
        private final String displayName;
        private final ThemeType themeType;
        private final ThemeSet themeSet;

        HighlightTheme(String fileName, String displayName, ThemeType themeType, ThemeSet themeSet) {
            this.fileName = fileName;
            this.displayName = displayName;
            this.themeType = themeType;
            this.themeSet = themeSet;
        }

        /**
         * Returns the human-readable display name (e.g., "GitHub Dark", "Solarized Light").
         *
         * @return display name
         */
        public String getName() {
            return displayName;
        }

        /**
         * Returns the technical file name without the .css extension (e.g., "github-dark").
         * Used for CSS file loading.
         *
         * @return internal file name
         */
        public String fileName() {
            return fileName;
        }

        /**
         * The color scheme type this theme targets (LIGHT, DARK or NEUTRAL).
         *
         * @return the theme type
         */
        public ThemeType themeType() {
            return themeType;
        }

        /**
         * The theme set (CURATED or EXTENDED).
         *
         * @return the theme set
         */
        public ThemeSet themeSet() {
            return themeSet;
        }

        /**
         * Whether this is a light theme.
         *
         * @return {@code true} if this is a light theme
         */
        public boolean isLight() {
            // Each constant has exactly one type, so exactly one of isLight, isDark and isNeutral
            // is true.
            return themeType == ThemeType.LIGHT;
        }

        /**
         * Whether this is a dark theme.
         *
         * @return {@code true} if this is a dark theme
         */
        public boolean isDark() {
            return themeType == ThemeType.DARK;
        }

        /**
         * Whether this is a neutral theme (brown paper).
         *
         * @return {@code true} if this is a neutral theme
         */
        public boolean isNeutral() {
            return themeType == ThemeType.NEUTRAL;
        }

        /**
         * Whether this theme belongs to the curated set.
         *
         * @return {@code true} if this theme is in the curated set
         */
        public boolean isCurated() {
            return themeSet == ThemeSet.CURATED;
        }

        /**
         * Returns the classpath resource path for this theme's CSS file.
         *
         * @return resource path (e.g., "/co/normelin/utils/hl/css/curated/github-dark.css")
         */
        public String resourcePath() {
            // GITHUB_DARK gives "/co/normelin/utils/hl/css/curated/github-dark.css"; every
            // non-CURATED set maps to "extended/".
            return "/co/normelin/utils/hl/css/" + (themeSet == ThemeSet.CURATED ? "curated/" : "extended/") + fileName + ".css";
        }

        /**
         * Looks up a theme by its file name (case-insensitive).
         * Returns {@code null} if the name does not match any theme.
         *
         * @param fileName the theme file name (e.g., "github-dark")
         * @return the matching theme, or {@code null} if not found
         */
        public static HighlightTheme forName(String fileName) {
            if (fileName == null) return null;
            // Matches file names only, not display or constant names: "GitHub-Dark" finds
            // GITHUB_DARK, but "GITHUB_DARK" returns null.
            String lower = fileName.toLowerCase();
            for (HighlightTheme t : values()) {
                if (t.fileName.equals(lower)) return t;
            }
            return null;
        }
    }

    /**
     * Decides the resource subfolder chosen in resourcePath.
     */
    public enum ThemeSet {
        CURATED,
        EXTENDED;
    }

    /**
     * highlight.js theme types.
     */
    public enum ThemeType { LIGHT, DARK, NEUTRAL }
}
