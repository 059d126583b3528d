package com.galvedor.js.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads from a transformed HTML source (see {@link TransformHTMLSource}) the dependencies and settings it names:
 * the stylesheets of its {@code <link rel="stylesheet" href>} tags, the scripts of its {@code <script src>} tags,
 * the AMD scripts of the {@code <script src>} tags between two lines marked {@code [TRANSFORM-AMD]}, and the
 * settings of its {@code <meta name content>} tags. Commented out tags are skipped.
 */
class InfoFromSources {

    /** Lists what is read on standard output when set (the {@code -verbose} option). */
    static boolean verbose;

    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<(link|script|meta)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    final List<String> cssList = new ArrayList<>();
    final List<String> jsList = new ArrayList<>();
    final List<String> amdList = new ArrayList<>();
    final Properties settings = new Properties();

    /**
     * @param html the transformed HTML source
     * @param sourceName the name of the source, for the verbose output
     */
    InfoFromSources(String html, String sourceName) {
        final StringBuilder main = new StringBuilder();
        final StringBuilder amd = new StringBuilder();
        boolean inAMD = false;
        for (String line : html.split("\n")) {
            if (line.contains("[TRANSFORM-AMD]"))
                inAMD = !inAMD;
            else
                (inAMD ? amd : main).append(line).append('\n');
        }
        read(main, false);
        read(amd, true);
        if (verbose)
            System.out.println("HTML source " + sourceName + ": css " + cssList + ", js " + jsList + ", amd " + amdList + ", settings " + settings);
    }

    private void read(CharSequence html, boolean amd) {
        final Matcher tag = TAG.matcher(COMMENT.matcher(html).replaceAll(""));
        while (tag.find()) {
            final HashMap<String, String> attributes = new HashMap<>();
            final Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find()) {
                final String value = attribute.group(2) != null ? attribute.group(2)
                                   : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                attributes.put(attribute.group(1).toLowerCase(Locale.ENGLISH), value);
            }
            switch (tag.group(1).toLowerCase(Locale.ENGLISH)) {
                case "link":
                    final String rel = attributes.get("rel");
                    if (rel != null && rel.toLowerCase(Locale.ENGLISH).contains("stylesheet") && attributes.containsKey("href"))
                        cssList.add(attributes.get("href"));
                    break;
                case "script":
                    if (attributes.containsKey("src"))
                        (amd ? amdList : jsList).add(attributes.get("src"));
                    break;
                default:
                    if (attributes.containsKey("name") && attributes.containsKey("content"))
                        settings.put(attributes.get("name"), attributes.get("content"));
            }
        }
    }
}
