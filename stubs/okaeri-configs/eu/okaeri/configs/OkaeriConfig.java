/*
 * Stand-in for okaeri-configs (eu.okaeri.configs), which no registry served here. Written from
 * what UBungee calls: the public fields of a config class (String, boolean, int, nested
 * OkaeriConfig sections) are written to and read from the bound YAML file through
 * bungeecord-config's YamlConfiguration, with @Header and @Comment as YAML comments.
 */
package eu.okaeri.configs;

import eu.okaeri.configs.annotation.Comment;
import eu.okaeri.configs.annotation.Header;
import eu.okaeri.configs.annotation.Headers;
import eu.okaeri.configs.yaml.bungee.YamlBungeeConfigurer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;

public abstract class OkaeriConfig {

    private YamlBungeeConfigurer configurer;
    private File bindFile;

    public OkaeriConfig withConfigurer(YamlBungeeConfigurer configurer) {
        this.configurer = configurer;
        return this;
    }

    public OkaeriConfig withBindFile(File bindFile) {
        this.bindFile = bindFile;
        return this;
    }

    /**
     * Writes the file from the field values when it does not exist yet.
     */
    public OkaeriConfig saveDefaults() throws IOException, IllegalAccessException {
        if (!bindFile.exists())
            save();
        return this;
    }

    /**
     * Reads every key present in the file into its field; with update, saves back so that fields
     * missing from the file are added.
     */
    public OkaeriConfig load(boolean update) throws IOException, IllegalAccessException {
        read(configurer.getProvider().load(bindFile));
        if (update)
            save();
        return this;
    }

    public OkaeriConfig save() throws IOException, IllegalAccessException {
        StringBuilder text = new StringBuilder();
        Headers headers = getClass().getAnnotation(Headers.class);
        if (headers != null)
            for (Header header : headers.value())
                comment(text, "", header.value());
        write(text, "");
        File parent = bindFile.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        Files.writeString(bindFile.toPath(), text, StandardCharsets.UTF_8);
        return this;
    }

    private void read(Configuration section) throws IllegalAccessException {
        for (Field field : fields()) {
            String key = field.getName();
            if (!section.contains(key))
                continue;
            if (OkaeriConfig.class.isAssignableFrom(field.getType()))
                ((OkaeriConfig) field.get(this)).read(section.getSection(key));
            else if (field.getType() == int.class)
                field.setInt(this, section.getInt(key));
            else if (field.getType() == boolean.class)
                field.setBoolean(this, section.getBoolean(key));
            else
                field.set(this, section.getString(key, null));
        }
    }

    void write(StringBuilder text, String indent) throws IllegalAccessException {
        for (Field field : fields()) {
            Comment comment = field.getAnnotation(Comment.class);
            if (comment != null)
                comment(text, indent, comment.value());
            Object value = field.get(this);
            if (value instanceof OkaeriConfig section) {
                text.append(indent).append(field.getName()).append(":\n");
                section.withConfigurer(configurer).write(text, indent + "  ");
            } else if (value == null) {
                text.append(indent).append(field.getName()).append(": null\n");
            } else {
                Configuration single = new Configuration();
                single.set(field.getName(), value);
                StringWriter line = new StringWriter();
                configurer.getProvider().save(single, line);
                text.append(indent).append(line);
            }
        }
    }

    private static void comment(StringBuilder text, String indent, String[] lines) {
        for (String line : lines)
            text.append(indent).append("# ").append(line).append('\n');
    }

    private Field[] fields() {
        return java.util.Arrays.stream(getClass().getFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .toArray(Field[]::new);
    }
}
