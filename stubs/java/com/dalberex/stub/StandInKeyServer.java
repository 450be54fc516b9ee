/*
 * STAND-IN, not the real key-management server: a small working replacement that speaks the
 * server's XML protocol on loopback, keeps keys in memory and does the crypto for real with the
 * JDK and BouncyCastle. Tests start it in-process; the README says how to start it by hand.
 *
 * Wire forms that the client code leaves open, fixed here once (requests are as XMLRequest and
 * its siblings write them):
 *
 * Handshake. On accept the server sends
 *   <Banner><Version>1.0</Version><ServerName>stand-in</ServerName><ServerVersion>1.0.0-1</ServerVersion><ServerType>stand-in</ServerType></Banner>
 * The client sends a VersionRequest; the server answers with the highest offered version it
 * speaks (at most 1.9):
 *   <VersionResponse><ID>n</ID><Success>true</Success><Version>1.9</Version></VersionResponse>
 * Requests carry no per-request <Version>. Batches and one-shot units are always supported.
 * AuthRequest: <AuthResponse><ID>n</ID><Success>true</Success></AuthResponse>; a wrong user or
 * password: <AuthResponse><ID>n</ID><FatalError>201</FatalError><ErrorString>...</ErrorString></AuthResponse>.
 * A session without credentials sends no AuthRequest and is served too.
 *
 * Replies. Each request XxxRequest is answered by <XxxResponse><ID>n</ID><Success>true</Success>
 * ...</XxxResponse> (KeyVersionGen, KeyUsage, CSRCreate and CertificateSign likewise, with the
 * root names their processors look for). A failed request is answered with
 *   <XxxResponse><ID>n</ID><NonFatalError>code</NonFatalError><ErrorString>text</ErrorString></XxxResponse>
 * "Not found" is code 17 and its ErrorString holds the escaped text &lt;ErrorID&gt;17&lt;/ErrorID&gt;.
 *
 * Reply bodies:
 *   KeyInfo:  <KeySize>n</KeySize><Algorithm>AES</Algorithm>[<Versioned/>][<Exportable/>][<Deletable/>]
 *             <Permissions>(<Encrypt/>|<Decrypt/>|<Wrap/>|<Unwrap/>|<Sign/>|<SignV/>|<Verify/>|<Derive/>|<Agree/>|<UsePublic/>|<UsePrivate/>)*</Permissions>
 *             [<PolicyOwner/>]
 *             <KeyVersionList>(<KeyVersionInfo><KeyVersion>v</KeyVersion>[<KeyVersionState>Active|Restricted|Retired</KeyVersionState>]
 *               [<DefaultIV>hex</DefaultIV>]<Fingerprint>hex</Fingerprint></KeyVersionInfo>)*</KeyVersionList>
 *             <AllKeyVersions>n</AllKeyVersions><ActiveKeyVersions>n</ActiveKeyVersions>
 *             <RestrictedKeyVersions>n</RestrictedKeyVersions><RetiredKeyVersions>n</RetiredKeyVersions>
 *             <CustomAttributeList>(<CustomAttribute><Name>n</Name><Value>base64(v)</Value></CustomAttribute>)*</CustomAttributeList>
 *             <UsagePolicyList>(<UsagePolicy><Operation>ENCRYPT|DECRYPT|EXPORT</Operation><Limit>n</Limit></UsagePolicy>)*</UsagePolicyList>
 *             A key that is not versioned has one KeyVersionInfo with version 0 and no state.
 *   KeyQuery: <KeyList>(<Key><KeyName>name</KeyName><KeyType>Secret|Public|Private|Certificate</KeyType></Key>)*</KeyList>
 *   KeyUsage: <NumExport>n</NumExport><NumEncrypt>n</NumEncrypt><NumDecrypt>n</NumDecrypt>
 *   KeyVersionGen: <KeyVersion>v</KeyVersion>
 *   KeyCertificateExport and CAExport: <CertificateData>PEM</CertificateData>
 *   KeyExport: as KeyExportResponseProcessor reads it (KeyExportDataList; KeyVersion, KeyData, Fingerprint).
 * Request parts that the client writes through missing classes:
 *   KeyPermissions: <Permissions>\n(<Permission><Group>g</Group></Permission>\n)*</Permissions>\n
 *   KeyName.write(out, true), the clone's new name: <NewKeyName>name</NewKeyName>\n
 *
 * Crypto. <CryptoRequest>\n<ID>n</ID>\n then OperationList.write:
 *   <OperationList>\n
 *   ( <Operation>\n<Type>ENCRYPT|DECRYPT|WRAP|MAC|MACV|SIGN|SIGNV</Type>\n<KeyName>name</KeyName>\n
 *     [<KeyVersion>v</KeyVersion>\n] [<EncryptAll/>\n] <Algorithm>AES/CBC/PKCS5Padding</Algorithm>\n
 *     [<IV>hex</IV>\n] (for MACV and SIGNV: the expected MAC or signature) [<DBColumnID>..</DBColumnID>\n]
 *     [<TweakAlgorithm>a</TweakAlgorithm><TweakData>d</TweakData>] </Operation>\n | <Send/> )*
 *   </OperationList>\n
 * </CryptoRequest>\n is answered at once with <CryptoResponse><ID>n</ID><Success>true</Success></CryptoResponse>
 * (or the error form, after which the server closes the connection). A chain passes each
 * operation's output to the next; <Send/> sends the data as it stands, and the last operation's
 * output is sent unless the chain ends with <Send/>. MACV and SIGNV give one byte: 1 on a match, 0 otherwise.
 * Data units from the client are as the client writes them: <Data> or <DataSingle>, then
 * [<IV>hex</IV>\n] [<Message>text</Message>] (<Size>N</Size> N raw bytes)* </Data>\n or </DataSingle>\n.
 * The server answers every unit with (<Size>N</Size> N raw bytes)* and ends it with </Data>\n,
 * whichever tag the unit came in; the output of each input chunk is sent as soon as that chunk is
 * read. An error inside a unit replaces the rest of it with
 *   <FatalError>code</FatalError><ErrorString>text</ErrorString>
 * code 50: illegal block size, 51: bad padding, anything else a general error.
 * <Batch>\n opens a batch: every later unit reuses the operations (a unit's <IV> replaces the IV),
 * until </Batch>\n, which is not answered. Versioned keys: ciphertext and MACs carry the 3-byte
 * header 0x10, (v<<4)>>8, (v<<4)&0xFF; decrypt and MACV read the version from it.
 * RandGen: the reply header, then one unit with the random bytes.
 */
package com.dalberex.stub;
