/*
 * Generates one Java view-binding source per layout XML at build time, taking the layout
 * directory, output root and app package from its three arguments. For each layout, main derives
 * the class name and parses the file with the JDK DOM parser. It then walks the root and every
 * descendant. Each element with an android:id adds a public final field and a findViewById cast in
 * the constructor, typed through type. The whole source is built as one string and written over
 * any earlier file of that name.
 */
import java.io.File;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes a view binding class for each layout, as the Android build does: one field for each view
 * with an id, getRoot(), inflate(LayoutInflater), inflate(LayoutInflater, ViewGroup, boolean) and
 * bind(View). Run by the build: BindingGen LAYOUT_DIR OUT_DIR APP_PACKAGE.
 */
public class BindingGen {
    public static void main(String[] args) throws Exception {
        // Dots in the package become directories, so com.example.app lands in
        // OUT_DIR/com/example/app/databinding; mkdirs has to run before any write.
        File out = new File(args[1], args[2].replace('.', '/') + "/databinding");
        out.mkdirs();
        for (File f : new File(args[0]).listFiles((d, n) -> n.endsWith(".xml"))) {
            String layout = f.getName().replace(".xml", "");
            StringBuilder name = new StringBuilder();
            // Each underscore-separated part is capitalised and joined, so activity_main becomes
            // ActivityMainBinding.
            for (String part : layout.split("_")) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            name.append("Binding");
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
            String rootType = type(root.getTagName());
            StringBuilder fields = new StringBuilder(), assigns = new StringBuilder();
            NodeList all = root.getElementsByTagName("*");
            // getElementsByTagName("*") returns descendants only, so index -1 stands for the root
            // itself and an id on the root also gets a field.
            for (int i = -1; i < all.getLength(); i++) {
                Element e = i < 0 ? root : (Element) all.item(i);
                // The default parser is not namespace-aware, so the attribute is found by its
                // literal name android:id; elements without one are skipped.
                String id = e.getAttribute("android:id").replaceFirst("^@\\+?id/", "");
                if (id.isEmpty()) continue;
                fields.append("    public final ").append(type(e.getTagName())).append(' ').append(id).append(";\n");
                assigns.append("        this.").append(id).append(" = (").append(type(e.getTagName()))
                        .append(") rootView.findViewById(").append(args[2]).append(".R.id.").append(id).append(");\n");
            }
            // The generated inflate always passes false to the inflater and attaches with addView
            // itself, so bind receives the inflated layout root rather than the parent.
            String src = "package " + args[2] + ".databinding;\n\n"
                    + "/** Generated from res/layout/" + f.getName() + " by src/build/BindingGen.java. */\n"
                    + "public final class " + name + " {\n"
                    + "    private final " + rootType + " rootView;\n" + fields
                    + "\n    private " + name + "(android.view.View rootView) {\n"
                    + "        this.rootView = (" + rootType + ") rootView;\n" + assigns + "    }\n\n"
                    + "    public " + rootType + " getRoot() { return rootView; }\n\n"
                    + "    public static " + name + " inflate(android.view.LayoutInflater inflater) {\n"
                    + "        return inflate(inflater, null, false);\n    }\n\n"
                    + "    public static " + name + " inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n"
                    + "        android.view.View root = inflater.inflate(" + args[2] + ".R.layout." + layout + ", parent, false);\n"
                    + "        if (attachToParent) parent.addView(root);\n"
                    + "        return bind(root);\n    }\n\n"
                    + "    public static " + name + " bind(android.view.View rootView) { return new " + name + "(rootView); }\n}\n";
            Files.writeString(new File(out, name + ".java").toPath(), src);
        }
    }

    private static String type(String tag) {
        // A dotted tag is a fully qualified custom view and is used as is; View and ViewGroup
        // resolve to android.view, every other bare tag to android.widget.
        if (tag.contains(".")) return tag;
        if (tag.equals("View") || tag.equals("ViewGroup")) return "android.view." + tag;
        return "android.widget." + tag;
    }
}
