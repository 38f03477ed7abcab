package store.idragon.tool.cache.example;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 示例配置：扫描缓存组件并启用切面
 */
@Configuration
@EnableAspectJAutoProxy
@ComponentScan("store.idragon.tool.cache")
public class ExampleConfig {
}
