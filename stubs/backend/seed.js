// Local stand-in backend: loads seed.json, upserting every row by its class's natural key.
// Called by server.js at start; `node seed.js` re-seeds a running server (used by start.sh).
const data = require('./seed.json');

async function ensureSchema(P, className, fields, all) {
  const schema = new P.Schema(className);
  const existing = all.find((s) => s.className === className);
  const have = (existing && existing.fields) || {};
  let missing = 0;
  for (const [name, type] of Object.entries(fields)) {
    if (have[name]) continue;
    missing++;
    if (type.startsWith('Pointer:')) schema.addPointer(name, type.slice(8));
    else schema.addField(name, type);
  }
  if (!existing) await schema.save();
  else if (missing) await schema.update();
}

async function seed(config, P = global.Parse) {
  const opts = { useMasterKey: true };
  const all = await P.Schema.all();
  for (const [className, fields] of Object.entries(data.schema)) await ensureSchema(P, className, fields, all);
  for (const { className, key, rows } of data.classes) {
    for (const row of rows) {
      const q = new P.Query(className).equalTo(key, row[key]);
      const obj = (await q.first(opts)) || new P.Object(className);
      if (!obj.id) {
        const acl = new P.ACL();
        acl.setPublicReadAccess(true);
        obj.setACL(acl);
      }
      obj.set(row);
      await obj.save(null, opts);
    }
  }
  console.log('seed loaded');
}

if (require.main === module) {
  const P = require('parse/node');
  const port = Number(process.env.STUB_PORT || 1337);
  P.initialize('livesubcount', 'livesubcount-client', process.env.STUB_MASTER_KEY || 'livesubcount-master');
  P.serverURL = `http://localhost:${port}/parse`;
  seed(null, P).catch((e) => {
    console.error('seed failed:', e.message);
    process.exit(1);
  });
}

module.exports = { seed };
