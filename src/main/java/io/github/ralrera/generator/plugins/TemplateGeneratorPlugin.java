/*
 * Renders one FreeMarker template file once per introspected table as a MyBatis Generator plugin,
 * writing the result to disk under a package-derived path. setProperties stores the template path,
 * target location and two naming flags. contextGenerateAdditionalJavaFiles then builds a data
 * model from the table, the plugin properties and primary-key details, and renders the template
 * into one output file.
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
import org.mybatis.generator.internal.util.StringUtility;

public class TemplateGeneratorPlugin extends BasePlugin {
    /**
     * 模板文件
     */
    private String template;

    /**
     * 目标项目
     */
    private String targetProject;

    /**
     * 目标包
     */
    private String targetPackage;

    /**
     * 是否文件名加实体类名前缀
     */
    private boolean useModelNameAsPrefix;

    /**
     * 是否用实体类加入包路径
     */
    private boolean useModelNameAsParent;

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        // Missing string properties become empty strings, so with both targetProject and
        // targetPackage absent the output path starts at the root separator.
        this.template = properties.getProperty("template") == null? "": properties.getProperty("template");
        this.targetPackage = properties.getProperty("targetPackage") == null? "": properties.getProperty("targetPackage");
        this.targetProject = properties.getProperty("targetProject") == null? "": properties.getProperty("targetProject");
        // StringUtility.isTrue treats a missing value as false, so both flags stay off unless set
        // to true.
        this.useModelNameAsPrefix = StringUtility.isTrue(properties.getProperty("useModelNameAsPrefix"));
        this.useModelNameAsParent = StringUtility.isTrue(properties.getProperty("useModelNameAsParent"));
    }

    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles(IntrospectedTable introspectedTable) {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_29);
        Map<Object, Object> dataMap = new HashMap<>();
        dataMap.put("table", introspectedTable);
        // 获取类名
        String domainName = introspectedTable.getFullyQualifiedTable().getDomainObjectName();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        dataMap.put("domainName", domainName);
        dataMap.put("camelDomainName", JavaBeansUtil.getValidPropertyName(domainName));
        String domainPackage = context.getJavaModelGeneratorConfiguration().getTargetPackage();
        dataMap.put("domainPackage", domainPackage);
        // 获取主键相关信息
        List<IntrospectedColumn> primaryKeyColumns = introspectedTable.getPrimaryKeyColumns();
        if (primaryKeyColumns.size() > 0) {
            dataMap.put("idName", primaryKeyColumns.get(0).getJavaProperty());
            dataMap.put("idType", primaryKeyColumns.get(0).getFullyQualifiedJavaType().getShortName());
        } else {
            dataMap.put("idName", "id");
            dataMap.put("idType", "String");
        }

        // Put after the property copy. It matches the raw property, except that an absent one is
        // the empty string here.
        dataMap.put("targetPackage", this.targetPackage);

        // 获取非id列表
        List<IntrospectedColumn> columns = introspectedTable.getAllColumns();
        // Removes every primary-key column; because only the first key column is exposed as idName
        // and idType, other composite-key columns appear in neither.
        columns.removeIf(primaryKeyColumns::contains);
        dataMap.put("columns", columns);

        File file = new File(this.template);
        // A missing template, or a directory given as template, makes the plugin return null and
        // write nothing.
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        try {
            // Loading from the template's own folder lets getTemplate take just the file name.
            configuration.setDirectoryForTemplateLoading(file.getParentFile());
            Template template = configuration.getTemplate(file.getName());
            String destName = useModelNameAsPrefix ? domainName + file.getName() : file.getName();
            // Example: targetProject src, targetPackage com.a.web, domain User and template
            // Service.java with both flags on give src/com/a/web/User/UserService.java. With both
            // off the path is src/com/a/web/Service.java, which each table overwrites in turn.
            File destFile = new File(this.targetProject + "/"+ this.targetPackage.replace(".", "/") + (useModelNameAsParent ? ("/" + domainName) : "") + "/" + destName);
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(destFile)) {
                // Uses the platform default encoding. A template error is printed, and the method
                // still returns an empty list, as it also does after an I/O error.
                try (Writer out = new BufferedWriter(new OutputStreamWriter(fos))) {
                    template.process(dataMap, out);
                } catch (TemplateException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
