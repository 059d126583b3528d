package com.galvedor.server.app;

import com.galvedor.NotFoundException;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For tests: a small Module project "Demo" of application "demo": its space "Demo:/vs/main" (fields
 * "name", "greeting" and "count", an action "inc") is bound to this class and shown by the panel
 * "Demo:/panel/main"; a second space "Demo:/vs/other" has a field "note".
 */
@VS(ref = "Demo:/vs/main")
public class DemoProject {

	/** What the instances of the space saw: "create", "name" with its new value */
	public static final List<String> events = new CopyOnWriteArrayList<>();

	@OnVSCreate(name = "")
	public void created(VSCreateEvent event) throws NotFoundException, ValueConversionException {
		events.add("create");
		event.getField("greeting").set_String("Welcome");
	}

	@OnVSChange(name = "name")
	public void nameChanged(VSChangeEvent event) throws NotFoundException, ValueConversionException {
		String name = ((VSField)event.getSource()).get_String();
		events.add("name " + name);
		event.getField("greeting").set_String("Hello " + name);
	}

	@OnVSAction(name = "inc")
	public void inc(VSActionEvent event) throws NotFoundException, ValueConversionException {
		VSField count = event.getField("count");
		count.set_Integer(count.get_Integer() + 1);
	}

	/**
	 * Writes the project into the directory.
	 *
	 * @param name the name of the application
	 */
	public static Path write(Path dir, String name) throws IOException {
		Path module = dir.resolve("iiziModule");
		for (String d : new String[] { "vs", "panel", "text", "style", "assets" }) {
			Files.createDirectories(module.resolve(d));
		}
		// its compiled classes: none of its own, the bound class comes from the server's class path
		Files.createDirectories(dir.resolve("bin"));
		Files.writeString(dir.resolve(".project"), "<projectDescription><name>Demo</name></projectDescription>");
		setName(dir, name);
		Files.writeString(module.resolve("style/.empty"), "");
		Files.writeString(module.resolve("assets/.empty"), "");
		Files.writeString(module.resolve("text/texts-en"), """
				<props version="1"><TextTable name="texts-en"><StringProp name="$lang">en</StringProp>
				<KStringProp name="hello">Hello</KStringProp></TextTable></props>""");
		Files.writeString(module.resolve("vs/main"), """
				<props version="1"><VirtualSpace name="main">
				<ClassReference name="$class">com.galvedor.server.app.DemoProject</ClassReference>
				<VSField name="name"><StringProp name="$value" null="true"/></VSField>
				<VSField name="greeting"><StringProp name="$value" null="true"/></VSField>
				<VSField name="count"><IntProp name="$value">0</IntProp></VSField><VSAction name="inc"/>
				</VirtualSpace></props>""");
		Files.writeString(module.resolve("vs/other"), """
				<props version="1"><VirtualSpace name="other"><VSField name="note"/></VirtualSpace></props>""");
		Files.writeString(module.resolve("panel/main"), """
				<props version="1"><prop class="com.galvedor.prop.ui.UIPanelBase" name="main">
				<prop class="com.galvedor.prop.ui.UIComps" name="$comps"><prop class="com.galvedor.prop.ui.UIText" name="name"/></prop>
				<StringProp name="$vs">Demo:/vs/main</StringProp>
				</prop></props>""");
		return dir;
	}

	/** Changes the name of the application in its settings. */
	public static void setName(Path dir, String name) throws IOException {
		Files.writeString(dir.resolve(".iiziModuleProject"), """
				<props version="1"><PropCnr name="settings">
				<StringProp name="appID">demo</StringProp>
				<StringProp name="description">Demo</StringProp>
				<prop class="com.galvedor.prop.ModuleApp" name="moduleApp">
				<StringProp name="name">%s</StringProp>
				<TextTableReference name="textTable">Demo:/text/texts-en</TextTableReference>
				<StringProp name="initialFocus">Demo:/vs/main</StringProp>
								</prop></PropCnr></props>""".formatted(name));
	}
}
