/*
 * Renders every file in a configured FreeMarker template directory once per introspected table, as
 * a MyBatis Generator plugin. setProperties must run first to store the template directory and
 * target paths. contextGenerateAdditionalJavaFiles then builds one data model from the table, the
 * plugin properties and primary-key details, and writes each rendered template straight to disk
 * under targetProject. The two private helpers each render a single template, either into a
 * package path or into a per-entity page folder.
 */
package io.github.ralrera.generator.plugins;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.internal.util.JavaBeansUtil;

public class MvcGeneratorPlugin extends BasePlugin {
    /**
     * Each field holds the same-named plugin property as read in setProperties, or null when that
     * property is absent.
     */
    private String templateDir;
    private String controllerTemplate;
    private String serviceTemplate;
    private String serviceImplTemplate;
    private String controllerPackage;
    private String servicePackage;
    private String serviceImplPackage;
    private String controllerClassSuffix;
    private String serviceClassSuffix;
    private String serviceImplClassSuffix;
    private String indexPageTemplate;
    private String addPageTemplate;
    private String editPageTemplate;
    private String targetProject;
    private String targetPageDir;


    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        // templateDir must be set before contextGenerateAdditionalJavaFiles runs, since it is
        // passed straight to new File, which rejects a null path.
        this.templateDir = properties.getProperty("templateDir");
        this.controllerTemplate = properties.getProperty("controllerTemplate");
        this.serviceTemplate = properties.getProperty("serviceTemplate");
        this.serviceImplTemplate = properties.getProperty("serviceImplTemplate");
        this.controllerPackage = properties.getProperty("controllerPackage");
        this.servicePackage = properties.getProperty("servicePackage");
        this.serviceImplPackage = properties.getProperty("serviceImplPackage");
        this.controllerClassSuffix = properties.getProperty("controllerClassSuffix");
        this.serviceClassSuffix = properties.getProperty("serviceClassSuffix");
        this.serviceImplClassSuffix = properties.getProperty("serviceImplClassSuffix");
        this.indexPageTemplate = properties.getProperty("indexPageTemplate");
        this.addPageTemplate = properties.getProperty("addPageTemplate");
        this.editPageTemplate = properties.getProperty("editPageTemplate");
        this.targetProject = properties.getProperty("targetProject");
        this.targetPageDir = properties.getProperty("targetPageDir");
    }

    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles(IntrospectedTable introspectedTable) {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_29);
        Map<Object, Object> dataMap = new HashMap<>();
        dataMap.put("table", introspectedTable);
        // 获取类名
        String domainName = introspectedTable.getFullyQualifiedTable().getDomainObjectName();
        // Plugin properties are copied after table but before the derived keys. A property named
        // table therefore replaces the table object, while one named domainName, idName or columns
        // is overwritten by the derived value.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        dataMap.put("domainName", domainName);
        dataMap.put("camelDomainName", JavaBeansUtil.getValidPropertyName(domainName));
        String domainPackage = context.getJavaModelGeneratorConfiguration().getTargetPackage();
        dataMap.put("domainPackage", domainPackage);
        // 获取主键相关信息
        List<IntrospectedColumn> primaryKeyColumns = introspectedTable.getPrimaryKeyColumns();
        // Only the first key column is exposed, so other columns of a composite key are missing
        // from idName and idType. A table without a key falls back to a property id of type
        // String.
        if (primaryKeyColumns.size() > 0) {
            dataMap.put("idName", primaryKeyColumns.get(0).getJavaProperty());
            dataMap.put("idType", primaryKeyColumns.get(0).getFullyQualifiedJavaType().getShortName());
        } else {
            dataMap.put("idName", "id");
            dataMap.put("idType", "String");
        }

        // 获取非id列表
        List<IntrospectedColumn> columns = introspectedTable.getAllColumns();
		// Drops every key column, so templates iterate only non-key fields; for example, id, name
		// and age with key id leave name and age.
		columns.removeIf(primaryKeyColumns::contains);
        dataMap.put("columns", columns);

        File dir = new File(this.templateDir);
        // listFiles returns null when the path does not exist or is not a directory; the plugin
        // then returns null and writes nothing.
        if (dir.listFiles() == null) {
            return null;
        }
        try {
            configuration.setDirectoryForTemplateLoading(dir);
            for (File f : dir.listFiles()) {
                if (f.isFile()) {
                    Template template = configuration.getTemplate(f.getName());
                    // Templates ending in .java get the domain name as a prefix, so
                    // Controller.java for table User becomes UserController.java, while index.html
                    // keeps its name. All outputs land in the flat targetProject folder, and an
                    // existing file is overwritten.
                    String destName = f.getName().endsWith(".java") ? domainName + f.getName() : f.getName();
                    File destFile = new File(this.targetProject + "/"+ destName);
                    destFile.getParentFile().mkdirs();
                    destFile.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(destFile)) {
                        // The writer uses the platform default encoding. A TemplateException is
                        // caught here, so only this file is abandoned and the loop goes on, while
                        // an IOException leaves the loop through the outer catch.
                        try (Writer out = new BufferedWriter(new OutputStreamWriter(fos))) {
                            template.process(dataMap, out);
                        } catch (TemplateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty list means MyBatis Generator writes no extra Java files itself, because the
        // output was already written above.
        return new ArrayList<>();
    }

    /**
     * Renders one template into targetProject under the package path; for example, package
     * com.a.service, domain User and suffix Service give
     * targetProject/com/a/service/UserService.java. Any exception is printed and swallowed.
     */
    private void generateJavaFile(Configuration cfg, Map<Object, Object> dataMap, String domainName, String templateName, String packageName, String classSuffix) {
        Writer out = null;
        try {
            cfg.setDirectoryForTemplateLoading(new File(templateDir));
            Template template = cfg.getTemplate(templateName);
            File docFile = new File(this.targetProject + "/" + packageName.replace(".", "/") + "/" + domainName + classSuffix + ".java");
            docFile.getParentFile().mkdirs();
            docFile.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(docFile)));
            template.process(dataMap, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != out) {
                    out.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void generatePageFile(Configuration cfg, Map<Object, Object> dataMap, String domainName, String templateName) {
        Writer out = null;
        try {
            cfg.setDirectoryForTemplateLoading(new File(templateDir));
            Template template = cfg.getTemplate(templateName);
            // Pages go into a folder named after the lower-camel domain name and keep the
            // template's file name, e.g. targetPageDir/userInfo/add.html for domain UserInfo and
            // template add.html.
            File docFile = new File(this.targetPageDir + "/" + JavaBeansUtil.getValidPropertyName(domainName) + "/" + templateName);
            docFile.getParentFile().mkdirs();
            docFile.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(docFile)));
            template.process(dataMap, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != out) {
                    out.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
