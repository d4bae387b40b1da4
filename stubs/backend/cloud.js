// Local stand-in backend: a small working replacement for the app's cloud functions.
// Everything is read from and written to the parse-server database; numbers are integers.
const crypto = require('crypto');

const M = { useMasterKey: true };
const fail = (msg) => { throw new Parse.Error(Parse.Error.SCRIPT_FAILED, msg); };
const int = (v) => { const n = Math.trunc(Number(v)); return Number.isFinite(n) ? n : 0; };
const bool = (v) => v === true || v === 'true' || v === 1;
const userPtr = (id) => Parse.User.createWithoutData(id);
const PUBLIC_USER_FIELDS = ['fullName', 'avatarUrl', 'featureType', 'Subscribers', 'posts', 'username'];
const define = (name, fn) => Parse.Cloud.define(name, fn);

// The caller's _User, freshly read (its ACL allows only itself; the master key reads it anyway).
async function caller(req) {
  if (!req.user) fail('You must be logged in.');
  return new Parse.Query(Parse.User).get(req.user.id, M);
}

async function userById(id) {
  if (!id) return null;
  return new Parse.Query(Parse.User).get(String(id), M).catch(() => null);
}

function aclFor(...users) {
  const acl = new Parse.ACL();
  users.forEach((u) => acl.setReadAccess(u.id, true));
  return acl;
}

async function save(className, fields, acl) {
  const obj = new Parse.Object(className);
  if (acl) obj.setACL(acl);
  return obj.save(fields, M);
}

const runningCampaign = (user) => new Parse.Query('Campaigns')
  .equalTo('user', userPtr(user.id)).equalTo('isFinished', false).descending('createdAt').first(M);

async function addCoins(user, fields) {
  for (const [k, v] of Object.entries(fields)) user.increment(k, v);
  return user.save(null, M);
}

function campaignCostError(payer, n, per) {
  if (n < 1) return 'Please select at least one subscriber.';
  if (per < 1) return 'Invalid coins per subscriber.';
  if (int(payer.get('availableCoins')) < n * per) return "You don't have enough coins for this campaign.";
  return null;
}

async function startCampaign(payer, owner, n, per) {
  const cost = n * per;
  payer.set('isFirstTime', false);
  await addCoins(payer, { availableCoins: -cost, usedCoins: cost });
  const fields = {
    user: userPtr(owner.id), requestedPromotions: n, usedPromotions: 0,
    isFinished: false, isDisable: false, isOneDay: false, isPush: false,
  };
  if (payer.id !== owner.id) fields.paidBy = userPtr(payer.id);
  return save('Campaigns', fields, aclFor(payer, owner));
}

function message(toUser, fromName, text) {
  return save('ReturnCoinsTrack', {
    user: userPtr(toUser.id), userName: fromName, messageType: 0, message: text, returnCoins: 0, deductedCoins: 0,
  }, aclFor(toUser));
}

define('GetYouTubeAppID', async () => {
  const app = await new Parse.Query('YouTubeApp').ascending('createdAt').first(M);
  if (!app) fail('No app id configured.');
  return { getResult: app };
});

define('AppTypeMaster', async () => {
  const list = await new Parse.Query('AppTypeMaster').ascending('createdAt').find(M);
  return list.length ? { result: true, AppTypeMaster: list } : { result: false };
});

async function freeUsername(displayName) {
  const base = String(displayName || 'user').toLowerCase().replace(/[^a-z0-9]/g, '') || 'user';
  for (let i = 0; ; i++) {
    const name = i === 0 ? base : base + (i < 5 ? i : crypto.randomInt(1000, 999999));
    if (!(await new Parse.Query(Parse.User).equalTo('username', name).first(M))) return name;
  }
}

define('LoginWithYouTube', async (req) => {
  const p = req.params;
  if (!p.id) fail('id is required.');
  let user = await new Parse.Query(Parse.User).equalTo('userId', String(p.id)).first(M);
  const profile = {}; // only the values sent; a missing one keeps what is stored
  const names = { displayName: 'fullName', avatarUrl: 'avatarUrl', accessToken: 'accessToken', refreshToken: 'refreshToken', bundleId: 'bundleId' };
  for (const [param, field] of Object.entries(names)) if (p[param] != null && p[param] !== '') profile[field] = String(p[param]);
  if (!user) {
    const coins = Math.max(0, int(p.coins));
    user = new Parse.User();
    user.set({
      fullName: '', avatarUrl: '', accessToken: '', refreshToken: '', ...profile, userId: String(p.id), username: await freeUsername(p.displayName),
      availableCoins: coins, totalCoins: coins, usedCoins: 0, featureType: 'nonPremium',
      isFirstTime: true, isBlock: false, isReportedBlocked: false, Subscribers: 0, posts: 0,
      password: crypto.randomBytes(24).toString('hex'), // never used: sessions come from loginAs
    });
  } else {
    user.set(profile);
  }
  await user.save(null, M);
  if (!user.getACL() || user.getACL().getPublicReadAccess() || !user.getACL().getWriteAccess(user.id)) {
    const acl = new Parse.ACL(user);
    await user.save({ ACL: acl }, M);
  }
  // A real _Session (POST /loginAs, master key only), one per installation of the caller
  const session = await Parse.CoreManager.getRESTController().request('POST', 'loginAs', { userId: user.id },
    { useMasterKey: true, installationId: req.installationId || crypto.randomUUID() });
  return session.sessionToken;
});

define('GetUserChannel', async (req) => ({ result: true, user: await caller(req) }));

define('GetUserCampaign', async (req) => {
  const me = await caller(req);
  const c = await new Parse.Query('Campaigns').equalTo('user', userPtr(me.id)).descending('createdAt').first(M);
  return c ? { result: true, data: c } : { result: true };
});

define('startNewCampaign', async (req) => {
  const me = await caller(req);
  const n = int(req.params.requestedPromotions);
  const per = int(req.params.coinsDeductOnFollow);
  const running = await runningCampaign(me);
  if (running) return { Result: false, Error: 'You already have a running campaign.', data: running };
  const err = campaignCostError(me, n, per);
  if (err) return { Result: false, Error: err };
  const campaign = await startCampaign(me, me, n, per);
  return { Result: true, data: me, Campaigndata: campaign };
});

define('NotificationForCampaign', async (req) => {
  const me = await caller(req);
  const c = await runningCampaign(me);
  if (!c) fail('You have no running campaign.');
  return c.save({ isPush: bool(req.params.on) }, M);
});

define('startNewCampaignForFriend', async (req) => {
  const me = await caller(req);
  const friend = await userById(req.params.user_id);
  if (!friend) return { Result: false, Error: 'User not found.' };
  const n = int(req.params.requestedPromotions);
  const per = int(req.params.coinsDeductOnFollow);
  if (await runningCampaign(friend)) return { Result: false, Error: 'This user already has a running campaign.' };
  const err = campaignCostError(me, n, per);
  if (err) return { Result: false, Error: err };
  const campaign = await startCampaign(me, friend, n, per);
  if (friend.id !== me.id) {
    await message(friend, me.get('fullName'), `${me.get('fullName')} started a campaign of ${n} subscribers for you.`);
  }
  return { Result: true, data: me, Campaigndata: campaign };
});

define('findUsersBySearch', async (req) => {
  const text = String(req.params.text || '').trim();
  if (text.length < 2) return { result: false, message: 'Please enter at least 2 characters' };
  const q = new Parse.Query(Parse.User)
    .matches('fullName', text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'), 'i')
    .select(PUBLIC_USER_FIELDS).ascending('fullName').limit(50);
  if (req.user) q.notEqualTo('objectId', req.user.id);
  return { result: true, user: await q.find(M) };
});

define('GetFreeGiftApp', async (req) => new Parse.Query('FreeGiftApp')
  .equalTo('bundleID', String(req.params.bundleID || '')).ascending('appId').find(M));

define('SubscribeUs', async (req) => {
  const me = await caller(req);
  const p = req.params;
  if (await new Parse.Query('SubscribeUs').equalTo('user', userPtr(me.id)).first(M)) fail('You have already subscribed.');
  const coins = int(p.coinsToIncreament);
  if (coins < 0) fail('Invalid coins.');
  await save('SubscribeUs', {
    user: userPtr(me.id), channelId: String(p.channelId || ''), coinsEarned: coins,
    clientIP: String(p.clientIP || ''), isPush: bool(p.isPush),
  }, aclFor(me));
  return addCoins(me, { availableCoins: coins, totalCoins: coins });
});

const EARN_TYPES = { 'write a review': 'writeReviewCoins' };

define('UpdateUserCoins', async (req) => {
  const me = await caller(req);
  const { type, bundleIdentifier } = req.params;
  const field = EARN_TYPES[type];
  if (!field) fail('Unknown type.');
  const master = await new Parse.Query('AppTypeMaster').equalTo('bundleIdentifier', String(bundleIdentifier || '')).first(M);
  if (!master) fail('Unknown bundle identifier.');
  const done = await new Parse.Query('UserCoinsEarned').equalTo('user', userPtr(me.id)).equalTo('type', type).first(M);
  if (done) fail('You have already earned these coins.');
  const coins = int(master.get(field));
  await save('UserCoinsEarned', { user: userPtr(me.id), type, bundleIdentifier, coins }, aclFor(me));
  return addCoins(me, { availableCoins: coins, totalCoins: coins });
});

define('SaveSharePhotoDetails', async (req) => {
  const me = await caller(req);
  const p = req.params;
  return save('SharePhotoEarnCoins', {
    userId: String(p.userId || ''), igUserId: String(p.igUserId || ''), compareCaption: String(p.compareCaption || ''),
    profileId: String(p.profileId || ''), shareType: String(p.shareType || ''), coinsEarned: int(p.coinsEarned),
    user: userPtr(me.id),
  }, aclFor(me));
});

define('GetMessages', async (req) => {
  const me = await caller(req);
  const mine = new Parse.Query('ReturnCoinsTrack').equalTo('user', userPtr(me.id));
  const acted = new Parse.Query('ReturnCoinsTrack').equalTo('actionUser', userPtr(me.id));
  const messages = await Parse.Query.or(mine, acted).descending('createdAt').limit(200).find(M);
  return { result: true, messages };
});

define('SendCoins', async (req) => {
  const me = await caller(req);
  const to = await userById(req.params.user_id);
  if (!to) fail('User not found.');
  if (to.id === me.id) fail('You cannot send coins to yourself.');
  const coins = int(req.params.coins);
  if (coins < 1 || coins > int(me.get('availableCoins'))) fail('Invalid number of coins.');
  await addCoins(me, { availableCoins: -coins });
  await addCoins(to, { availableCoins: coins, totalCoins: coins });
  await message(to, me.get('fullName'), `${me.get('fullName')} sent you ${coins} coins.`);
  return { result: true, availableCoins: int(me.get('availableCoins')) };
});

define('ReportUser', async (req) => {
  const me = await caller(req);
  const user = await userById(req.params.id);
  if (!user) fail('User not found.');
  if (user.id === me.id) fail('You cannot report yourself.');
  await save('Report', { reportedUser: userPtr(user.id), reportedBy: userPtr(me.id) }, new Parse.ACL());
  await user.save({ isReportedBlocked: true }, M);
  return { result: true };
});
