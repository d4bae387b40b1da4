// Local stand-in backend for development and tests (not the real service).
// - http://localhost:1337/parse : parse-server on the local PostgreSQL, cloud functions in ./cloud.js
// - http://localhost:1337/images/* : placeholder images
// - https://127.0.0.1:443 : a plain stand-in for the Google OAuth token and profile endpoints
//   (accounts.google.com and www.googleapis.com are pointed here by a hosts file).
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const express = require('express');
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || 'null'; // no ./logs folder
const { ParseServer } = require('parse-server');
const { seed } = require('./seed');

const env = process.env;
const PORT = Number(env.STUB_PORT || 1337);
const HTTPS_PORT = Number(env.STUB_HTTPS_PORT || 443);
const STUB_DIR = env.STUB_DIR || path.join(__dirname, '..', '..', 'target', 'stubs');
const config = {
  appId: 'livesubcount',
  clientKey: 'livesubcount-client',
  masterKey: env.STUB_MASTER_KEY || 'livesubcount-master',
  serverURL: `http://localhost:${PORT}/parse`,
  databaseURI: env.STUB_DATABASE_URI || 'postgres://postgres@localhost:5433/livesubcount',
  cloud: path.join(__dirname, 'cloud.js'),
  directAccess: false, // needed on this machine for cloud functions that save or query
  allowClientClassCreation: true, // the app saves FreeGiftUser objects itself
  enableInsecureAuthAdapters: false,
  encodeParseObjectInCloudFunction: true,
  databaseOptions: { allowPublicExplain: false },
  logLevel: env.STUB_LOG_LEVEL || 'warn',
};

async function main() {
  const app = express();
  let ready = false; // health answers 503 until the seed is loaded
  app.get('/parse/health', (req, res, next) => (ready ? next() : res.status(503).json({ status: 'starting' })));
  const parse = new ParseServer(config);
  await parse.start();
  app.use('/parse', parse.app);
  app.use('/images', express.static(path.join(__dirname, 'images')));
  await new Promise((ok) => app.listen(PORT, ok));
  if (fs.existsSync(STUB_DIR)) fs.writeFileSync(path.join(STUB_DIR, 'server.pid'), String(process.pid));
  console.log(`parse-server listening on ${config.serverURL}`);
  await seed(config);
  ready = true;
  startOAuth();
}

// ---- Google sign-in stand-in -------------------------------------------------
const tokens = new Map(); // access_token -> code that obtained it

function identity(code) {
  const hash = crypto.createHash('sha256').update(code).digest('hex');
  return {
    id: 'g' + hash.slice(0, 20),
    displayName: 'User ' + code,
    image: { url: `http://localhost:${PORT}/images/app_icon.png?sz=50` },
  };
}

function oauthApp() {
  const app = express();
  app.use(express.urlencoded({ extended: false }));
  app.post('/o/oauth2/token', (req, res) => {
    const { code, grant_type: grant } = req.body || {};
    if (!code || grant !== 'authorization_code') {
      return res.status(400).json({ error: 'invalid_grant', error_description: 'code and grant_type=authorization_code required' });
    }
    const token = 'at-' + crypto.randomBytes(16).toString('hex');
    tokens.set(token, String(code));
    res.json({ access_token: token, refresh_token: 'rt-' + crypto.randomBytes(16).toString('hex'), token_type: 'Bearer', expires_in: 3600 });
  });
  app.get('/plus/v1/people/me', (req, res) => {
    const code = tokens.get(String(req.query.access_token || ''));
    if (!code) return res.status(401).json({ error: { code: 401, message: 'Invalid Credentials' } });
    res.json(identity(code));
  });
  return app;
}

function startOAuth() {
  const key = path.join(STUB_DIR, 'oauth.key');
  const cert = path.join(STUB_DIR, 'oauth.crt');
  if (!fs.existsSync(key) || !fs.existsSync(cert)) {
    console.error(`OAuth stand-in not started: ${key} / ${cert} missing`);
    return;
  }
  https.createServer({ key: fs.readFileSync(key), cert: fs.readFileSync(cert) }, oauthApp())
    .on('error', (e) => console.error('OAuth stand-in not started:', e.message))
    .listen(HTTPS_PORT, '127.0.0.1', () => console.log(`OAuth stand-in listening on https://127.0.0.1:${HTTPS_PORT}`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
