// The app's server logic: the cloud functions that MainFragment and FollowerDetailActivity call.

// Follows the user with the given e-mail. Errors are told apart by their message.
Parse.Cloud.define('createFollow', async (request) => {
  const { userId, email } = request.params;
  const to = await new Parse.Query(Parse.User).equalTo('email', email).first({ useMasterKey: true });
  if (!to) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'wrongEmail');
  }
  const from = Parse.User.createWithoutData(userId);
  const existing = await new Parse.Query('Follow').equalTo('from', from).equalTo('to', to).first({ useMasterKey: true });
  if (existing) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'alreadyFollowing');
  }
  const follow = new Parse.Object('Follow');
  await follow.save({ from, to, forbidden: false }, { useMasterKey: true });
  // The app stores the followed user's fields, so "to" comes back whole.
  return new Parse.Query('Follow').include('to').get(follow.id, { useMasterKey: true });
});

async function updateFollow(id, field, value) {
  const follow = await new Parse.Query('Follow').get(id, { useMasterKey: true });
  follow.set(field, value);
  return follow.save(null, { useMasterKey: true });
}

// Stops or allows the follower of this Follow from seeing the user's status.
Parse.Cloud.define('forbidFollow', (request) =>
  updateFollow(request.params.id, 'forbidden', request.params.forbidden === true));

// The spots (pointers) whose name the follower must not see.
Parse.Cloud.define('blacklistFollow', (request) =>
  updateFollow(request.params.id, 'blacklist', request.params.blacklist || []));
