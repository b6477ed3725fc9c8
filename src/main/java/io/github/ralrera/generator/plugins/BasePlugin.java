/*
 * Plugin base whose validate returns true unless overridden, so subclasses pass validation without
 * checks.
 */
package io.github.ralrera.generator.plugins;

import java.util.List;

import org.mybatis.generator.api.PluginAdapter;

/**
 * 插件基类
 */
public class BasePlugin extends PluginAdapter {
    @Override
    public boolean validate(List<String> warnings) {
        return true;
    }
}
