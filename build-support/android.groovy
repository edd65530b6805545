// Puts the Android libraries (AARs and jars from Maven Central) on the class path, and makes R
// (aapt) and BuildConfig. Runs at generate-sources, from gmavenplus; see pom.xml.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def props = project.properties
def list = { String name -> (props[name] ?: '').split(/[\s,]+/).findAll { it } }
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')
def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def pins = list('android.pins').collectMany { p ->
    def (g, a, v) = p.split(':')
    ['jar', 'aar'].collect { new Dependency(new DefaultArtifact(g, a, it, v), null) }
}
def left = list('android.leftOff') as Set
def have = project.artifacts.findAll { it.type == 'jar' }.collect { "${it.groupId}:${it.artifactId}".toString() } as Set

def resolve = { String scope, List<String> roots ->
    def req = new CollectRequest()
    req.repositories = repos
    req.managedDependencies = pins
    roots.each { req.addDependency(new Dependency(new DefaultArtifact(it), scope)) }
    def found = []
    def walk
    walk = { node -> node.children.each { found << it.artifact; walk(it) } }
    walk(system.collectDependencies(rs, req).root)
    found.unique { "${it.groupId}:${it.artifactId}" }
}

def added = new LinkedHashSet(project.artifacts)
def resDirs = []
def packages = [] as LinkedHashSet
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def addJar = { a, File jar, String scope, String suffix ->
    def art = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + suffix, a.version, scope, 'jar', null, handler)
    art.file = jar
    added << art
}
[compile: list('android.roots'), test: list('android.testRoots')].each { scope, roots ->
    resolve(scope, roots).each { a ->
        def key = "${a.groupId}:${a.artifactId}".toString()
        if (key in have || key in left) return
        have << key
        def file
        for (ext in ['jar', 'aar']) {
            try {
                def r = new ArtifactRequest(new DefaultArtifact(a.groupId, a.artifactId, a.classifier, ext, a.version), repos, null)
                file = system.resolveArtifact(rs, r).artifact.file
                break
            } catch (Exception ignored) { }
        }
        if (file == null) throw new IllegalStateException("cannot resolve ${a}")
        if (file.name.endsWith('.jar')) { addJar(a, file, scope, ''); return }
        def dir = new File(aarDir, key.replace(':', '_'))
        if (!dir.exists()) {
            new java.util.zip.ZipFile(file).withCloseable { zip ->
                zip.entries().findAll { !it.directory }.each { e ->
                    def f = new File(dir, e.name)
                    f.parentFile.mkdirs()
                    f.bytes = zip.getInputStream(e).bytes
                }
            }
            // Old aapt reads neither <id name="x"/> nor the API 31 attribute android:lStar.
            dir.eachFileRecurse { f ->
                if (f.name ==~ /values.*\.xml/ || (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml'))) {
                    def t = f.text
                    def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                             .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    if (t != u) f.text = u
                }
            }
        }
        // aapt here knows the framework up to API 29: resources for later APIs are left out.
        new File(dir, 'res').listFiles()?.findAll { (it.name =~ /-v(\d+)/).find() && (it.name =~ /-v(\d+)/)[0][1].toInteger() > 29 }?.each { it.deleteDir() }
        def classes = new File(dir, 'classes.jar')
        if (classes.exists()) addJar(a, classes, scope, '')
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { addJar(a, it, scope, '-' + it.name) }
        def manifest = new File(dir, 'AndroidManifest.xml')
        if (new File(dir, 'res').isDirectory() && scope == 'compile') resDirs << new File(dir, 'res')
        if (manifest.exists() && new File(dir, 'R.txt').length() > 0) packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
}
project.setResolvedArtifacts(added)

// R for the app and every library, and the resource table Robolectric reads.
def gen = new File(target, 'generated-sources/android')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
           '-I', props['android.frameworkRes'], '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.findAll { it != 'mx.syrora.checador' }.join(':'), '-J', gen.path,
        '-F', new File(target, 'resources.ap_').path]
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + out)

// BuildConfig: local.properties, then the environment, then the defaults in pom.xml.
def local = new Properties()
def lp = new File(project.basedir, 'local.properties')
if (lp.exists()) lp.withInputStream { local.load(it) }
def setting = { String name -> local.getProperty(name) ?: System.getenv(name) ?: (props["buildConfig.${name}"] ?: '') }
def fields = list('buildConfig.fields').collect { n ->
    def v = setting(n).replace('\\', '\\\\').replace('"', '\\"')
    "  public static final String ${n} = \"${v}\";"
}
def bc = new File(gen, 'mx/syrora/checador/BuildConfig.java')
bc.parentFile.mkdirs()
bc.text = "package mx.syrora.checador;\n\npublic final class BuildConfig {\n" +
    fields.join('\n') + "\n}\n"
