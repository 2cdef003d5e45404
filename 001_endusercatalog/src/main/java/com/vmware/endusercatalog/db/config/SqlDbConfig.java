/*
 * Under the sqlStorage profile, wires the relational storage stack from the datastore properties.
 * A private dataSource() builds a fresh DriverManagerDataSource on every call, so the two
 * SqlPersistenceEngine beans, the SQL object storage engine and the JPA entity manager factory
 * each hold their own instance pointing at the same database. The entity manager factory feeds the
 * JPA transaction manager, and persistence exception translation is registered alongside. After
 * injection the settings are checked for null and logged. In SVA mode the injected password is
 * decrypted before use; in any other mode it is used as given.
 */
package com.vmware.endusercatalog.db.config;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.sql.SqlPersistenceEngine;
import com.vmware.endusercatalog.domain.DeploymentMode;
import com.vmware.endusercatalog.security.NoOpConfigEncrypter;
import com.vmware.endusercatalog.storage.object.ObjectStorageEngine;
import com.vmware.endusercatalog.storage.object.impl.SqlObjectStorageEngine;
import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.horizon.common.utils.config.ConfigEncrypterImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Initialization for database classes when working with relational engines
 */
@Profile({"sqlStorage"})
@Configuration
@EnableJpaRepositories("com.vmware.endusercatalog.db.sql")
public class SqlDbConfig {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlDbConfig.class);

    // Default of euc.encrypter.keystore.path; a path equal to this sets no custom keystore in
    // dataSource().
    private static final String NONE_VALUE = "none";

    @Value("${datastore.jdbc.url}")
    private String sqlUrl;
    @Value("${datastore.jdbc.userName}")
    private String userName;
    @Value("${secure.datastore.jdbc.password}")
    private String password;
    @Value("${euc.encrypter.keystore.path:none}")
    private String encrypterKeyStorePath;
    // An unset mode gives UNKNOWN, which takes the plain-password branch in dataSource().
    @Value("${euc.deploy.mode:UNKNOWN}")
    private DeploymentMode deployMode;
    @Value("${datastore.jdbc.driverClassName}")
    private String jdbcDriverClassName;
    @Value("${datastore.sessionFactory.hibernate.dialect}")
    private String hibernateDialect;

    // With update, Hibernate alters the schema at startup to match the entities; show_sql logs
    // every SQL statement.
    private static final String HIBERNATE_DDL = "update";
    private static final String HIBERNATE_SHOW_SQL = "true";

    // Runs after the @Value fields are injected and stops startup with IllegalArgumentException if
    // any required value is null. The log line leaves out the user name and the password.
    @PostConstruct
    public void validateSqlConfig() {
        Preconditions.checkArgument(Objects.nonNull(sqlUrl), "JDBC url cannot is null.");
        Preconditions.checkArgument(Objects.nonNull(userName), "JDBC userName is null.");
        Preconditions.checkArgument(Objects.nonNull(password), "JDBC user password is null.");
        Preconditions.checkArgument(Objects.nonNull(jdbcDriverClassName), "JDBC driver class name is null.");
        Preconditions.checkArgument(Objects.nonNull(hibernateDialect), "Hibernate dialect is null.");
        LOGGER.info("The SQL database url was determined as {}. The driver class {} will be loaded. " +
                        "The chosen hibernate dialect is {}. The server default timezone is {} ",
                sqlUrl, jdbcDriverClassName, hibernateDialect, TimeZone.getDefault());
    }

    @Bean(name = "persistenceEngine")
    public PersistenceEngine createSqlPersistenceEngine() {
        SqlPersistenceEngine sqlPersistenceEngine = new SqlPersistenceEngine();
        sqlPersistenceEngine.setDataSource(dataSource());
        return sqlPersistenceEngine;
    }

    // Built exactly like the persistenceEngine bean, so tenant data and other data are kept in the
    // same database.
    @Bean(name = "tenantPersistenceEngine")
    public PersistenceEngine createSqlTenantPersistenceEngine() {
        SqlPersistenceEngine sqlPersistenceEngine = new SqlPersistenceEngine();
        sqlPersistenceEngine.setDataSource(dataSource());
        return sqlPersistenceEngine;
    }

    @Bean(name = "objectStorageEngine")
    public ObjectStorageEngine createObjectStorageEngine() {
        return createSqlObjectStorageEngine();
    }

    private ObjectStorageEngine createSqlObjectStorageEngine() {
        SqlObjectStorageEngine sqlObjectStorageEngine = new SqlObjectStorageEngine();
        sqlObjectStorageEngine.setDataSource(dataSource());
        return sqlObjectStorageEngine;
    }

    // Scans the same package that @EnableJpaRepositories uses, so entities and repositories come
    // from one place. Its Hibernate settings come from additionalProperties().
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory() {

        LocalContainerEntityManagerFactoryBean entityManagerFactory =
                new LocalContainerEntityManagerFactoryBean();

        entityManagerFactory.setDataSource(dataSource());
        entityManagerFactory.setPackagesToScan("com.vmware.endusercatalog.db.sql");

        JpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        entityManagerFactory.setJpaVendorAdapter(vendorAdapter);
        entityManagerFactory.setJpaProperties(additionalProperties());

        return entityManagerFactory;
    }

    // Spring passes in the EntityManagerFactory produced by the entityManagerFactory bean.
    @Bean
    public PlatformTransactionManager transactionManager(
            EntityManagerFactory emf) {

        JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(emf);

        return transactionManager;
    }

    // Translates persistence exceptions thrown by @Repository beans into Spring's
    // DataAccessException types.
    @Bean
    public PersistenceExceptionTranslationPostProcessor exceptionTranslation() {
        return new PersistenceExceptionTranslationPostProcessor();
    }

    // This bean is a no-op encrypter; the database password is handled separately by
    // ConfigEncrypterImpl in dataSource().
    @Bean
    public ConfigEncrypter getConfigEncrypter() {
        return new NoOpConfigEncrypter();
    }

    private Properties additionalProperties() {
        Properties properties = new Properties();
        properties.setProperty("hibernate.hbm2ddl.auto", HIBERNATE_DDL);
        properties.setProperty("hibernate.show_sql", HIBERNATE_SHOW_SQL);
        // The dialect comes straight from the property; validateSqlConfig has already rejected
        // null.
        properties.setProperty("hibernate.dialect", hibernateDialect);
        return properties;
    }

    // DriverManagerDataSource opens a new JDBC connection on every request, with no pooling.
    private DataSource dataSource() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(jdbcDriverClassName);
        dataSource.setUrl(sqlUrl);
        dataSource.setUsername(userName);
        // Only SVA mode treats the password as encrypted. If the keystore path is anything but
        // "none", the shared ConfigEncrypterImpl instance is pointed at it and
        // generateNewEncryptionKey is called before decrypt. With "none", decrypt uses the
        // instance as it is.
        if (DeploymentMode.SVA.equals(deployMode)) {
            //decrypt password
            ConfigEncrypterImpl configEncrypter = ConfigEncrypterImpl.getInstance();
            if (!NONE_VALUE.equals(encrypterKeyStorePath)) {
                configEncrypter.setCustomEncryptionKeystorePath(encrypterKeyStorePath);
                configEncrypter.generateNewEncryptionKey();
            }
            dataSource.setPassword(configEncrypter.decrypt(password));
        } else {
            // Any other mode, UNKNOWN included, passes the injected password through unchanged.
            dataSource.setPassword(password);
        }
        return dataSource;
    }
}
