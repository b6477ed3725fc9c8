/*
 * Runs MyBatis Generator on example/generatorConfig.xml and checks the files the template and MVC
 * plugins write. Each test gets a freshly parsed config in setUp, with each plugin's targetProject
 * pointed at its own temporary folder. A test may then add more plugin properties, which must
 * happen before generate is called. Assertions read the output as UTF-8 text and check for
 * substrings or file counts.
 */
package io.github.ralrera.generator.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.Context;
import org.mybatis.generator.config.PluginConfiguration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

/**
 * 用 MyBatis Generator 运行 example/generatorConfig.xml，检查两个插件的输出
 */
public class GeneratorPluginTest {
    /**
     * Model names of the three tables in the config; the MVC checks expect two files per name, so
     * a new table there needs a name here.
     */
    private static final String[] DOMAINS = {"UserInfo", "Dept", "OperationLog"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Configuration config;
    private File templateOut;
    private File mvcOut;

    @Before
    public void setUp() throws Exception {
        // Parsing again for every test keeps properties added by one test out of the next.
        config = new ConfigurationParser(new ArrayList<>()).parseConfiguration(new File("example/generatorConfig.xml"));
        templateOut = folder.newFolder("template");
        mvcOut = folder.newFolder("mvc");
        // Output goes to folders that the TemporaryFolder rule deletes after each test.
        plugin(TemplateGeneratorPlugin.class).addProperty("targetProject", templateOut.getPath());
        plugin(MvcGeneratorPlugin.class).addProperty("targetProject", mvcOut.getPath());
    }

    @Test
    public void templateGeneratorPluginWritesOneFilePerTable() throws Exception {
        generate();
        String userInfo = read(templateOut, "com/example/dao/UserInfoDao.java");
        assertTrue(userInfo.contains("package com.example.dao;"));
        assertTrue(userInfo.contains("UserInfo get(Integer id);"));
        assertTrue(userInfo.contains("findByUserName(String userName);"));
        // The id that get takes gets no finder of its own; Dept's key column code is checked the
        // same way below.
        assertFalse(userInfo.contains("findById("));
        String dept = read(templateOut, "com/example/dao/DeptDao.java");
        assertTrue(dept.contains("Dept get(String code);"));
        assertFalse(dept.contains("findByCode("));
        String log = read(templateOut, "com/example/dao/OperationLogDao.java");
        assertTrue(log.contains("OperationLog get(String id);"));
        assertTrue(log.contains("findByMessage(String message);"));
    }

    @Test
    public void mvcGeneratorPluginRendersEveryTemplatePerTable() throws Exception {
        generate();
        // Three domains times two templates gives six files, all at the folder root with no
        // package subfolders.
        assertEquals(DOMAINS.length * 2, mvcOut.list().length);
        for (String domain : DOMAINS) {
            for (String name : new String[] {"Controller.java", "Service.java"}) {
                String text = read(mvcOut, domain + name);
                assertTrue(text.contains("package com.example.web;"));
                assertTrue(text.contains("import com.example.model." + domain + ";"));
            }
        }
        // camelDomainName turns UserInfo into userInfo by lowering just the leading letter.
        assertTrue(read(mvcOut, "UserInfoController.java").contains("return userInfoService.get(id);"));
    }

    @Test
    public void useModelNameAsParentPutsFileInDomainFolder() throws Exception {
        // With the model name as parent and not as prefix, UserInfoDao.java becomes
        // UserInfo/Dao.java.
        plugin(TemplateGeneratorPlugin.class).addProperty("useModelNameAsParent", "true");
        plugin(TemplateGeneratorPlugin.class).addProperty("useModelNameAsPrefix", "false");
        generate();
        for (String domain : DOMAINS) {
            assertTrue(read(templateOut, "com/example/dao/" + domain + "/Dao.java").contains("interface " + domain + "Dao"));
        }
    }

    @Test
    public void missingTemplateWritesNothingForThatPlugin() throws Exception {
        plugin(TemplateGeneratorPlugin.class).addProperty("template", "example/templates/None.java");
        generate();
        // A template path that does not exist leaves the output folder empty without failing the
        // run, and the MVC plugin still writes all six files.
        assertEquals(0, templateOut.list().length);
        assertEquals(DOMAINS.length * 2, mvcOut.list().length);
    }

    @Test
    public void missingTemplateDirWritesNothingForThatPlugin() throws Exception {
        plugin(MvcGeneratorPlugin.class).addProperty("templateDir", "example/none");
        generate();
        // A missing template directory empties only the MVC output; the Dao file is still written.
        assertEquals(0, mvcOut.list().length);
        assertTrue(new File(templateOut, "com/example/dao/UserInfoDao.java").isFile());
    }

    private void generate() throws Exception {
        // DefaultShellCallback(true) lets existing files be overwritten; null passes no progress
        // callback.
        new MyBatisGenerator(config, new DefaultShellCallback(true), new ArrayList<>()).generate(null);
    }

    /** 1.3.7 的 Context 没有插件配置的 getter */
    @SuppressWarnings("unchecked")
    private PluginConfiguration plugin(Class<?> type) throws Exception {
        Context context = config.getContexts().get(0);
        // Reflection returns the list object held by the context, so addProperty on an entry
        // changes what generate later uses.
        Field field = Context.class.getDeclaredField("pluginConfigurations");
        field.setAccessible(true);
        for (PluginConfiguration plugin : (List<PluginConfiguration>) field.get(context)) {
            // Entries are matched on the fully qualified class name given as their configured
            // type. The first match is returned, and no match throws with that name.
            if (type.getName().equals(plugin.getConfigurationType())) {
                return plugin;
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    private static String read(File dir, String path) throws Exception {
        // Throws if the file was never written, so the test fails with an I/O error rather than an
        // assertion.
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }
}
