/*
 * Most tests only read files from javaDir, whose content comes from a single execution in generate
 * before any test runs. The Mojo's parameter fields are filled by reflection, since no Maven
 * container injects them. Other tests run the Mojo again on their own spec and config into fresh
 * temporary folders. assertCompiles passes generated sources to the system Java compiler to prove
 * they build.
 */
package org.evdevia.dmgen.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the goal as Maven does, on the specs and configs under mojo/, and reads what it wrote. */
public class DmGenMojoTest {

	/**
	 * As a ClassRule the folder is created once for the class and removed after all tests, so
	 * javaDir stays valid throughout and each runMojo call gets its own new subfolder.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	/** The java folder written from spec.xml and config.xml, which generate all six concepts. */
	private static File javaDir;

	@BeforeClass
	public static void generate() throws Exception {
		// Every test that reads javaDir depends on this run succeeding; if it throws, the whole
		// class fails.
		javaDir = runMojo(resource("spec.xml"), resource("config.xml"));
	}

	private static File resource(String name) throws Exception {
		// Resources come from the test classpath under /mojo/; turning the URL into a File needs
		// them to be plain files, not entries inside a jar.
		return new File(DmGenMojoTest.class.getResource("/mojo/" + name).toURI());
	}

	/** Runs the Mojo and returns the folder it writes the sources to. */
	private static File runMojo(File spec, File config) throws Exception {
		File outputDir = tmp.newFolder();
		DmGenMojo mojo = new DmGenMojo();
		// getDeclaredField looks only at DmGenMojo itself, so these names must match its declared
		// fields exactly; a renamed or inherited field fails with NoSuchFieldException.
		setField(mojo, "dmSpecFile", spec);
		setField(mojo, "dmConfigFile", config);
		setField(mojo, "outputDir", outputDir);
		setField(mojo, "project", new MavenProject());
		mojo.execute();
		// Sources land in a java subfolder of outputDir, and tests read paths below it such as
		// test/dto/Company.java.
		return new File(outputDir, "java");
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		// Needed because the Mojo's fields are not public.
		field.setAccessible(true);
		field.set(target, value);
	}

	private static String read(File dir, String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			// The message holds the whole generated text, so a failing check shows what was
			// actually produced.
			assertTrue("missing [" + part + "] in:\n" + text, text.contains(part));
		}
	}

	@Test
	public void dtoHasFieldsGettersAndEquals() throws Exception {
		assertContains(read(javaDir, "test/dto/Company.java"),
				"public class Company implements Serializable {",
				"private String name;",
				"public String getName() {",
				"public boolean equals(java.lang.Object other) {");
	}

	@Test
	public void joinDtoHasTheDaoSettersAndBuildsParticipantDtos() throws Exception {
		assertContains(read(javaDir, "test/joindto/ContactWithCompany.java"),
				"import test.dto.Company;",
				"public class ContactWithCompany implements Serializable {",
				"public void setContactCompanyId(Long contactCompanyId) {",
				"public void setCompanyName(String companyName) {",
				"public Company getCompany() {",
				"Company company = new Company(new boolean[] {true, true, false});",
				"company.setName(this.companyName);",
				"Contact contact = new Contact(new boolean[] {true, true, true, true, true, false});",
				"return contact;");
	}

	@Test
	public void tableDefinitionsHaveTableAndColumnConstants() throws Exception {
		assertContains(read(javaDir, "test/db/TableDefinitions.java"),
				"public static final String TB_COMPANY = \"COMPANY\";",
				"public static final String COL_CONTACT__COMPANYID = \"COMPANYID\";");
	}

	@Test
	public void daoInterfaceHasForeignKeyGetters() throws Exception {
		// Company has a GetReferringInstances, no foreign key and no join
		assertContains(read(javaDir, "test/dao/ICompanyDAO.java"), "import java.util.List;");
		// IContactDAO must extend IIdDAO and offer a getter by a single Company and one by a
		// collection of Long ids; parameter names are left out of the match.
		assertContains(read(javaDir, "test/dao/IContactDAO.java"),
				"public interface IContactDAO extends IIdDAO<Contact> {",
				"public List<Contact> getByCompany(Company ",
				"public List<Contact> getByCompanys(Collection<Long> ");
	}

	@Test
	public void jdbcDaoHasClassAndSelectClause() throws Exception {
		assertContains(read(javaDir, "test/dao/jdbc/JdbcContactDAO.java"),
				"public class JdbcContactDAO extends AbstrIdDAO<Contact> implements IContactDAO, ImportExportDAO {",
				"return entityLocalName + \".ID\"",
				// the transient cache takes no column, as in fillContactWithCompanyFromResultSet
				"return \"NULL, NULL, contact.NAME, NULL, NULL, \"\n\t\t\t+ \"NULL, co.NAME\";",
				// the union select skips it too
				"result += \"contact.ID, contact.COMPANYID, contact.NAME, contact.ACTIVE, contact.CREATED\";",
				// and so does the count of the columns it fills
				"getNumberOfDtoAttributes() {\n\t\treturn 5;",
				// a string constant is an SQL string literal
				"+ \"AND contact.NAME = 'Ann' \";");
		// Sized extends Named: its Impl and select take Named's title too
		assertContains(read(javaDir, "test/dao/jdbc/JdbcCompanyDAO.java"),
				"public String getTitle() {",
				"return \"COMPANY.NAME, COMPANY.EMPLOYEES \";");
	}

	@Test
	public void vocHasOneConstantPerEntity() throws Exception {
		String voc = read(javaDir, "test/voc/EntityVoc.java");
		assertContains(voc, "public enum EntityVoc {");
		// The constants are the text between the first '{' and the last '}', split on commas with
		// any following whitespace; the list must match exactly and in order, so an added entity
		// or a reordering fails.
		assertEquals(List.of("Named", "Sized", "Company", "Contact", "Scratch"),
				List.of(voc.substring(voc.indexOf('{') + 1, voc.lastIndexOf('}')).trim().split(",\\s*")));
	}

	@Test
	public void dtosAndJoinDtosCompile() throws Exception {
		// Scratch has only a transient attribute: its equals has nothing to compare
		assertCompiles(javaDir, "test/dto", "test/joindto");
	}

	private static void assertCompiles(File javaDir, String... dirs) throws Exception {
		// Classes are written to a fresh temporary folder apart from the sources; all files of the
		// listed directories are compiled in one run, so joindto imports of test.dto resolve.
		List<String> args = new ArrayList<>(List.of("-d", tmp.newFolder().getPath()));
		for (String dir : dirs) {
			for (File file : new File(javaDir, dir).listFiles()) {
				args.add(file.getPath());
			}
		}
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Null streams make the compiler use the standard ones, while diagnostics go to errors; a
		// zero result means success, and the collected text becomes the failure message.
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, errors, args.toArray(new String[0]));
		assertEquals(errors.toString(StandardCharsets.UTF_8), 0, result);
	}

	@Test
	public void baseEntityBigIntegerAndToStringWithoutEquals() throws Exception {
		// A separate spec and config run into their own folder, leaving javaDir untouched.
		File dir = runMojo(resource("spec-base.xml"), resource("config-base.xml"));
		// toString alone still needs Objects
		assertCompiles(dir, "test/dto");
		// Product's price comes from Priced; a null price is read and written as null
		assertContains(read(dir, "test/dao/jdbc/JdbcProductDAO.java"),
				"import java.math.BigDecimal;",
				"product.setPrice(java.util.Optional.ofNullable(rs.getBigDecimal(++columnIndex)).map(java.math.BigDecimal::toBigInteger).orElse(null));",
				"statement.setBigDecimal(columnIndex.incrementAndGet(), product.getPrice() == null ? null : new BigDecimal(product.getPrice()));");
	}

	@Test
	public void jsonbNeedsNonStaticFillerMethods() throws Exception {
		File config = resource("config-jsonb.xml");
		assertContains(read(runMojo(resource("spec-jsonb.xml"), config), "test/dao/jdbc/JdbcSettingDAO.java"),
				"protected String getValue(ResultSet resultSet, int index) throws SQLException {");

		File staticConfig = tmp.newFile("config-jsonb-static.xml");
		// The replace needs the exact text with a leading space and double quotes; if the resource
		// writes the attribute differently nothing is removed and the assertion below fails.
		Files.writeString(staticConfig.toPath(), Files.readString(config.toPath()).replace(" makeFillerMethodsStatic=\"false\"", ""));
		// Without makeFillerMethodsStatic="false" the same spec must be refused with a
		// MojoFailureException, not any other exception.
		assertThrows(MojoFailureException.class, () -> runMojo(resource("spec-jsonb.xml"), staticConfig));
	}
}
