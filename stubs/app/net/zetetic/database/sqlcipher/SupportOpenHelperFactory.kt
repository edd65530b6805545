// STAND-IN for SQLCipher for Android's SupportOpenHelperFactory (net.zetetic:sqlcipher-android),
// which cannot be used on this build's plain JVM. It DOES NOT ENCRYPT: the passphrase is kept but
// never used, and the database is an ordinary SQLite file opened by androidx's framework helper.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(
    @Suppress("unused") private val passphrase: ByteArray,
) : SupportSQLiteOpenHelper.Factory {

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
